/*
 * Acts as a client for a remote job platform. Nearly every method copies its arguments into a
 * HashMap and posts it with HttpClientUtil.requestJsonPost to a fixed path under the caller's
 * restUrl. The reply comes back either as the server's raw text or wrapped in a small JSON map
 * holding success (1 or 0), description and, for job builders, flowguid. The builders for
 * integration, API, file, monitor and watermark jobs share one sequence: check the required
 * arguments, map pubMode to a template code, generate a flowGuid when none is given, flatten
 * column links and conditions into plain maps, attach a scheduler object, post, then judge success
 * by whether the reply contains 成功. createFlow is the one multi-step call: it posts checkMD5
 * first, then uploads file blocks, then posts finishUpload, and each step depends on the reply to
 * the step before.
 */
package com.quaralia.dxp.platform.sdk.impl;

import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.platform.sdk.domain.ColumnLink;
import com.quaralia.dxp.platform.sdk.domain.DagHop;
import com.quaralia.dxp.platform.sdk.domain.DataBase;
import com.quaralia.dxp.platform.sdk.domain.DataSource;
import com.quaralia.dxp.platform.sdk.domain.DxpScheduler;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskDimensionTable;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskSink;
import com.quaralia.dxp.platform.sdk.domain.DxpSdkTaskSource;
import com.quaralia.dxp.platform.sdk.domain.Frequency;
import com.quaralia.dxp.platform.sdk.domain.FtpConfig;
import com.quaralia.dxp.platform.sdk.domain.ModelFlowType;
import com.quaralia.dxp.platform.sdk.domain.TableCountMap;
import com.quaralia.dxp.platform.sdk.domain.TableField;
import com.quaralia.dxp.platform.sdk.domain.Term;
import com.quaralia.dxp.platform.sdk.inface.DxpFlowInterface;
import com.quaralia.dxp.util.DxpSliceUploadUtil;
import com.quaralia.dxp.platform.util.EpointDateUtil;
import com.quaralia.dxp.util.HttpClientUtil;
import com.quaralia.dxp.util.JsonUtil;
import com.quaralia.dxp.util.MD5AsUtil;
import com.quaralia.dxp.platform.util.StringAsUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Has no instance fields. Every call builds its own request and result maps, so nothing carries
 * over from one call to the next, and the only shared member is the static logger.
 */
public class DxpFlowSdk implements DxpFlowInterface {
    /**
     * One log4j logger for the class. The job builders log each request map before posting it and
     * each raw reply after.
     */
    private static final Logger logger = Logger.getLogger(DxpFlowSdk.class);

    // 日志输出前隐藏密码字段
    private static String toLogJson(Map<String, Object> map) {
        // Masks a copy rather than the map itself, so the map actually posted still carries the
        // real password and userPwd values and only the logged text shows asterisks.
        Map<String, Object> logMap = new HashMap<String, Object>(map);
        // A key is masked only when it is present, even if its value is null. Maps without either
        // key are logged unchanged. Only these two top-level keys are touched.
        if (logMap.containsKey("password")) {
            logMap.put("password", "******");
        }
        if (logMap.containsKey("userPwd")) {
            logMap.put("userPwd", "******");
        }
        return JsonUtil.objectToJson(logMap);
    }

    /**
     * 创建作业
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param flowGuid
     *            作业guid
     * @param flowName
     *            作业名称
     * @param fileName
     *            文件名称
     * @param filePath
     *            文件路径
     * @param nodeGuid
     *            节点guid
     * @param startImmediate
     *            是否立即开始
     * @param frequency
     *            频率
     * @param livyPath
     *            livy的地址
     * @param xms
     *            初始内存大小
     * @param xmx
     *            最大内存大小
     * @param hdpType
     *            环境，测试或生产
     * @return
     */
    @Override
    public String createFlow(String restUrl, String flowGuid, String flowName, String fileName, String filePath,
            String nodeGuid, Boolean startImmediate, Frequency frequency, String livyPath, int xms, int xmx,
            String hdpType) {
        // Starts out as the holder for the local error reply. It is later replaced by the parsed
        // checkMD5 reply, which is why the catch block adds its error fields to whatever that
        // reply already held.
        Map<String, Object> r = new HashMap<>();
        String code = "";
        String text = "";
        String result = "";
        // The path must name an existing regular file whose name ends in "zip". For example,
        // "flow.zip" passes, while a directory or "flow.tar" gets the code 500 error JSON before
        // any network call is made.
        File file = new File(filePath);
        if (!file.isFile() || !file.getName().endsWith("zip")) {
            r.put("text", "附件不是zip压缩文件，不能上传");
            r.put("code", "500");
            r.put("state", "error");
            return JsonUtil.objectToJson(r);
        }
        // The MD5 of the whole archive is computed once and then sent three times: to checkMD5, to
        // the block upload and to finishUpload. That lets the server match the uploaded pieces to
        // the file it validated.
        String fileMD5 = MD5AsUtil.getMD5(file);
        Map<String, Object> map = new HashMap<>();
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("fileName", fileName);
        map.put("fileMD5", fileMD5);
        map.put("nodeGuid", nodeGuid);
        map.put("livyPath", livyPath);
        map.put("xms", xms);
        map.put("xmx", xmx);
        map.put("hdpType", hdpType);
        // First round trip. Only this request carries flowName, livyPath, xms, xmx and hdpType,
        // and finishUpload later sends none of them, so any change to job metadata must stay in
        // this map.
        result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/checkMD5", map);
        r = JsonUtil.jsonToMap(result);
        code = String.valueOf(r.get("code"));
        text = String.valueOf(r.get("text"));
        // 校验MD5时报错，则提示错误信息
        if ("500".equals(code)) {
            // Returns the checkMD5 reply text unchanged, so the caller sees the server's own error
            // message and code.
            return result;
        }
        try {
            // The text field of the reply is itself a JSON string and is parsed a second time. If
            // it is not valid JSON, control jumps to the catch block and the caller gets a code
            // 500 error map.
            Map<String, Object> checkText = JsonUtil.jsonToMap(text);
            String uploadSuccess = String.valueOf(checkText.get("uploadSuccess"));
            String existFileParts = String.valueOf(checkText.get("existFileParts"));
            boolean uploadResult = false;
            if (existFileParts != null) {
                // Blocks are uploaded only when uploadSuccess is exactly "0". Any other value,
                // including a missing key (which String.valueOf turns into "null"), leaves
                // uploadResult false, skips finishUpload and returns the checkMD5 reply as the
                // final result.
                if ("0".equals(uploadSuccess)) {
                    DxpSliceUploadUtil util = new DxpSliceUploadUtil();
                    // The server's existFileParts string goes to the slice utility together with
                    // the MD5, flowGuid and fileName. The utility decides which blocks to send and
                    // reports true or false.
                    uploadResult = util.saveBlocks(restUrl + "/rest/dxpJobUpload/saveBlocks", file, existFileParts,
                            fileMD5, flowGuid, fileName);
                }
            }
            // finishUpload is called only after a successful block save. Frequency is serialized
            // here to a JSON string before it is put in the map, whereas updateFlow puts the
            // Frequency object itself in its map.
            if (uploadResult) {
                map = new HashMap<>();
                map.put("flowGuid", flowGuid);
                map.put("fileName", fileName);
                map.put("fileMD5", fileMD5);
                map.put("frequency", JsonUtil.objectToJson(frequency));
                map.put("nodeGuid", nodeGuid);
                map.put("startImmediate", startImmediate);
                result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/finishUpload", map);
            }
            // This is either the finishUpload reply or, when no upload ran or the upload returned
            // false, the checkMD5 reply. The caller cannot tell which from the return type alone.
            return result;
        }
        catch (Exception e) {
            // r still holds the parsed checkMD5 reply here, so its other keys survive in the error
            // JSON. Only text, code and state are overwritten with the exception message, "500"
            // and "error".
            r.put("text", e.getMessage());
            r.put("code", "500");
            r.put("state", "error");
            return JsonUtil.objectToJson(r);
        }

    }

    /**
     * 修改作业
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param flowGuid
     *            作业guid
     * @param flowName
     *            作业名称
     * @param startImmediate
     *            是否立即开始
     * @param frequency
     *            频率
     * @param livyPath
     *            livy的地址
     * @param xms
     *            初始内存大小
     * @param xmx
     *            最大内存大小
     */

    @Override
    public String updateFlow(String restUrl, String flowGuid, String flowName, Boolean startImmediate,
            Frequency frequency, String livyPath, int xms, int xmx) {
        // Changes an existing job without any file or MD5 step. Frequency goes into the map as an
        // object, so its JSON form comes from the serializer inside HttpClientUtil rather than
        // from an explicit objectToJson call.
        Map<String, Object> map = new HashMap<>();
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("livyPath", livyPath);
        map.put("xms", xms);
        map.put("xmx", xmx);
        map.put("startImmediate", startImmediate);
        map.put("frequency", frequency);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/updateDxpFlow", map);
        return result;
    }

    /**
     * 删除作业
     *
     * @param url
     *            所屏蔽的接口基础地址
     * @param flowGuid
     *            作业guid
     * @return
     */
    public String deleteJob(String url, String flowGuid) {
        Map<String, Object> map = new HashMap<>();
        map.put("flowGuid", flowGuid);
        // One post carrying only flowGuid. The server reply is returned unchanged, with no local
        // check on the guid.
        return HttpClientUtil.requestJsonPost(url + "/rest/dxpJobUpload/deleteJob", map);
    }

    /**
     * 获取节点列表
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param ouguid
     *            组织guid(当前登录人)
     * @return 此人负责的节点信息列表
     */
    public String getNodeList(String restUrl, String ouguid) {
        Map<String, Object> map = new HashMap<>();
        map.put("ouguid", ouguid);
        // Sends only the organisation guid. The server's node list reply is returned as raw text.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/getNodeList", map);
        return result;
    }

    /**
     * 修改状态
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param flowGuid
     *            作业guid
     * @param flag
     *            启用1或禁用0
     * @return
     */
    @Override
    public String changeStatus(String restUrl, String flowGuid, int flag) {
        Map<String, Object> map = new HashMap<>();
        map.put("flowGuid", flowGuid);
        // The flag is sent as an int with no local range check, so a value other than 1 or 0
        // reaches the server as it is.
        map.put("flag", flag);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/changeStatus", map);
        return result;
    }

    /**
     * 实时作业启停任务
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param flag
     *            启动1，停止0
     * @param taskGuid
     *            任务guid
     * @param userGuid
     *            用户guid
     * @param commitType
     *            启停类型
     * @return
     */
    @Override
    public String realTimeJobSwtich(String restUrl, int flag, String taskGuid, String userGuid, String commitType) {
        // The request map is filled before taskGuid is checked. A blank taskGuid still returns
        // success 0 with a fixed description and sends no request.
        Map<String, Object> map = new HashMap<>();
        map.put("taskGuid", taskGuid);
        map.put("userGuid", userGuid);
        map.put("commitType", commitType);
        Map<String, Object> resultmap = new HashMap<String, Object>();
        if (StringAsUtil.isBlank(taskGuid)) {
            resultmap.put("success", 0);
            resultmap.put("description", "传入参数有误，必须传入taskguid");
            return JsonUtil.objectToJson(resultmap);
        }
        // Only flag 1 starts the task. Every other value, such as 0, 2 or -1, takes the stop
        // branch.
        if (flag == 1) {
            String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpRealTimeFlowRest/startFlinkJob", map);
            // Success is judged by whether the reply text contains 成功. Either way, the whole reply
            // text becomes the description, so a JSON reply ends up nested as a string inside the
            // returned JSON.
            if (result.contains("成功")) {
                resultmap.put("success", 1);
                resultmap.put("description", result);
                return JsonUtil.objectToJson(resultmap);
            }
            else {
                resultmap.put("success", 0);
                resultmap.put("description", result);
                return JsonUtil.objectToJson(resultmap);
            }
        }
        else {
            // The stop branch posts the same three keys to the stop endpoint and applies the same
            // 成功 test as the start branch.
            String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpRealTimeFlowRest/stopFlinkJob", map);
            if (result.contains("成功")) {
                resultmap.put("success", 1);
                resultmap.put("description", result);
                return JsonUtil.objectToJson(resultmap);
            }
            else {
                resultmap.put("success", 0);
                resultmap.put("description", result);
                return JsonUtil.objectToJson(resultmap);
            }
        }
    }

    /**
     * 分页查询实时任务状态
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param first
     *            从第几条
     * @param pageSize
     *            数据条数
     * @return
     */
    @Override
    public String queryRealtimeTaskFunList(String restUrl, int first, int pageSize) {
        Map<String, Object> map = new HashMap<>();
        map.put("first", first);
        map.put("pageSize", pageSize);
        // Paging values are passed through as ints. Whether first counts from 0 or 1 is decided by
        // the server.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpRealTimeFlowRest/queryRealtimeTaskFunList",
                map);
        return result;
    }

    @Override
    public String getRealtimeTaskStatus(String resturl, String rowgGuid) {
        // The parameter rowgGuid is sent under the key rowGuid, the same key deleteRealTimeJob
        // uses.
        Map<String, Object> map = new HashMap<>();
        map.put("rowGuid", rowgGuid);
        String result = HttpClientUtil.requestJsonPost(resturl + "/rest/dxpRealTimeFlowRest/getRealtimeTaskStatus",
                map);
        Map<String, Object> resultmap = new HashMap<String, Object>();
        // success is set to 1 whatever the reply says, even for an error reply. Callers must read
        // the description, which holds the raw reply text, to learn the actual task status.
        resultmap.put("success", 1);
        resultmap.put("description", result);
        return JsonUtil.objectToJson(resultmap);
    }

    /**
     * 删除实时作业
     *
     * @param resturl
     *            实时作业请求地址前缀
     * @param rowGuid
     *            实时作业的guid
     * @return
     */
    @Override
    public String deleteRealTimeJob(String resturl, String rowGuid) {
        Map<String, Object> resultmap = new HashMap<String, Object>();
        // A blank rowGuid is rejected locally with success 0, and no request is logged or sent.
        if (StringAsUtil.isBlank(rowGuid)) {
            resultmap.put("success", 0);
            resultmap.put("description", "传入参数有误");
            return JsonUtil.objectToJson(resultmap);
        }
        Map<String, Object> map = new HashMap<>();
        map.put("rowGuid", rowGuid);
        logger.info("调用删除实时作业接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(resturl + "/rest/dxpRealTimeFlowRest/deleteRealTimeJob", map);
        logger.info("调用接口删除实时作业接口的结果是：" + result);
        // The reply is judged only by whether it contains 成功. The raw reply is copied into the
        // description in both branches.
        if (result.contains("成功")) {
            resultmap.put("success", 1);
            resultmap.put("description", result);
        }
        else {
            resultmap.put("success", 0);
            resultmap.put("description", result);
        }
        return JsonUtil.objectToJson(resultmap);
    }

    /**
     * 执行一次作业
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param flowGuid
     *            作业guid
     * @return 是否执行成功
     */
    @Override
    public String executeJobOnce(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<>();
        map.put("flowGuid", flowGuid);
        // Posts the guid to the run-once endpoint and returns the reply text unchanged, so success
        // must be read from that text.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/executeJobOnce", map);
        return result;
    }

    /**
     * 获取作业状态
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param flowGuid
     *            作业guid
     * @return
     */
    @Override
    public String getJobStatus(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<>();
        map.put("flowGuid", flowGuid);
        // Returns the server's status reply as it is. No local parsing takes place.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/getJobStatus", map);
        return result;
    }

    /**
     * 创建集成作业
     *
     * @param restUrl
     *            所屏蔽的接口基础地址
     * @param nodeGuid
     *            所属节点
     * @param sourceDataBase
     *            源端连接
     * @param targetDataBase
     *            目标端连接
     * @param sourceOuGuid
     *            源端组织guid
     * @param targetOuGuid
     *            目标端组织guid
     * @param flowGuid
     *            集成作业guid
     * @param flowName
     *            集成作业名称
     * @param pubMode
     *            作业模式：1、触发器，2、时间戳，3、全量
     * @param isTruncate
     *            是否批量清空目标节点表
     * @param sourceFieldList
     *            源表字段集合
     * @param columnLinks
     *            列链接信息
     * @param conditionList
     *            条件集合
     * @param schedulerType
     *            调度类型
     * @param intervalSeconds
     *            调度间隔秒钟
     * @param intervalMinutes
     *            调度间隔分钟
     * @param hour
     *            小时
     * @param minutes
     *            分钟
     * @param weekDay
     *            一周的第几天
     * @param dayOfMonth
     *            月中的第几天
     * @return 创建结果
     */
    public String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode,
            Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth) {
        // The shortest overload. It fills in groupGuid "", insertCommitSize 100 and
        // outputCommitSize 1000, and the next overload then adds fullTransMode 0. So a pubMode of
        // 3 passed here always ends up as full_truncate.
        return this.createIntegraFlow(restUrl, nodeGuid, sourceDataBase, targetDataBase, sourceOuGuid, targetOuGuid,
                flowGuid, flowName, pubMode, isTruncate, sourceFieldList, columnLinks, conditionList, schedulerType,
                intervalSeconds, intervalMinutes, hour, minutes, weekDay, dayOfMonth, "", 100, 1000);
    }

    /**
     * 创建集成作业,拆分公共方法
     *
     * @param restUrl
     *            接口地址
     * @param nodeGuid
     *            所属节点
     * @param sourceDataBase
     *            源端连接
     * @param targetDataBase
     *            目标端连接
     * @param sourceOuGuid
     *            源端组织guid
     * @param targetOuGuid
     *            目标端组织guid
     * @param flowGuid
     *            集成作业guid
     * @param flowName
     *            集成作业名称
     * @param pubMode
     *            作业模式：1、触发器，2、时间戳，3、全量
     * @param isTruncate
     *            是否批量清空目标节点表
     * @param sourceFieldList
     *            源表字段集合
     * @param columnLinks
     *            列链接信息
     * @param conditionList
     *            条件集合
     * @param schedulerType
     *            调度类型
     * @param intervalSeconds
     *            调度间隔秒钟
     * @param intervalMinutes
     *            调度间隔分钟
     * @param hour
     *            小时
     * @param minutes
     *            分钟
     * @param weekDay
     *            一周的第几天
     * @param dayOfMonth
     *            月中的第几天
     * @param groupGuid
     *            所属项目
     * @param insertCommitSize
     *            插入的批量提交数
     * @param outputCommitSize
     *            更新的批量提交数
     * @return 创建结果
     */
    public String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode,
            Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize) {
        // Passes fullTransMode 0, placed right after isTruncate, into the full builder. Callers of
        // this overload therefore can never get full_replace.
        return this.createIntegraFlow(restUrl, nodeGuid, sourceDataBase, targetDataBase, sourceOuGuid, targetOuGuid,
                flowGuid, flowName, pubMode, isTruncate, 0, sourceFieldList, columnLinks, conditionList, schedulerType,
                intervalSeconds, intervalMinutes, hour, minutes, weekDay, dayOfMonth, groupGuid, insertCommitSize,
                outputCommitSize);
    }

    /**
     * 创建集成作业,拆分公共方法
     *
     * @param restUrl
     *            接口地址
     * @param nodeGuid
     *            所属节点
     * @param sourceDataBase
     *            源端连接
     * @param targetDataBase
     *            目标端连接
     * @param sourceOuGuid
     *            源端组织guid
     * @param targetOuGuid
     *            目标端组织guid
     * @param flowGuid
     *            集成作业guid
     * @param flowName
     *            集成作业名称
     * @param pubMode
     *            作业模式：1、触发器，2、时间戳，3、全量
     * @param isTruncate
     *            是否批量清空目标节点表
     * @param fullTransMode
     *            全量模式，0：全量清空；1：全量替换
     * @param sourceFieldList
     *            源表字段集合
     * @param columnLinks
     *            列链接信息
     * @param conditionList
     *            条件集合
     * @param schedulerType
     *            调度类型
     * @param intervalSeconds
     *            调度间隔秒钟
     * @param intervalMinutes
     *            调度间隔分钟
     * @param hour
     *            小时
     * @param minutes
     *            分钟
     * @param weekDay
     *            一周的第几天
     * @param dayOfMonth
     *            月中的第几天
     * @param groupGuid
     *            所属项目
     * @param insertCommitSize
     *            插入的批量提交数
     * @param outputCommitSize
     *            更新的批量提交数
     * @return
     */
    public String createIntegraFlow(String restUrl, String nodeGuid, DataBase sourceDataBase, DataBase targetDataBase,
            String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName, int pubMode,
            Boolean isTruncate, int fullTransMode, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize) {
        // map becomes the request body. resultMap is what the caller receives: always JSON with
        // success and description, plus flowguid once the arguments pass validation.
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // nodeGuid is checked before anything else. A blank value returns at once, so later
        // validation errors are never reported together with this one.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);

        map.put("sourceDataBase", sourceDataBase);
        map.put("targetDataBase", targetDataBase);
        map.put("sourceOuGuid", sourceOuGuid);
        map.put("targetOuGuid", targetOuGuid);

        // 判断交换模式
        String templateCode = "003";
        String transModels = "";
        String fullTransModels = "";
        if (StringAsUtil.isBlank(pubMode)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        // Example traces: pubMode 1 gives templateCode 003 and transModels "I,D,U"; pubMode 2
        // gives 002; pubMode 4 gives 007. All of these leave fullTransModels "". Any value outside
        // 1 to 4, such as 5, returns success 0 before the guid is generated.
        if (pubMode == 1) {
            // 001：全量交换，002：时间戳交换，003：触发器交换
            templateCode = "003";
            transModels = "I,D,U";
        }
        else if (pubMode == 2) {
            templateCode = "002";
        }
        else if (pubMode == 3) {
            // 全量清空更新
            templateCode = "001";
            // fullTransMode is read only when pubMode is 3. The value 0 gives full_truncate, 1
            // gives full_replace, and any other value, such as 2, returns an error before any
            // request is made.
            if (fullTransMode == 0) {
                fullTransModels = "full_truncate";
            }
            else if (fullTransMode == 1) {
                // 全量替换
                fullTransModels = "full_replace";
            }
            else {
                resultMap.put("success", 0);
                resultMap.put("description", "传入参数有误，请传入正确的pubMode,0：全量清空；1：全量替换");
                return JsonUtil.objectToJson(resultMap);
            }
        }
        else if (pubMode == 4) {
            templateCode = "007";
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入正确的pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        // All three mode keys are always sent, holding empty strings where the chosen mode leaves
        // them unset. The server therefore never sees a missing key.
        map.put("templateCode", templateCode);
        map.put("transModels", transModels);
        map.put("fullTransModels", fullTransModels);

        // 处理guid
        String msg = "";
        // A blank guid gets a new random UUID and the message 创建. A given guid keeps its value and
        // gets 修改. Both cases post to the same createFlow endpoint, and the message only prefixes
        // the returned description.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);

        List<JSONObject> list = new ArrayList<JSONObject>();
        // 时间戳字段
        String timestamp = "";
        // 列链接
        for (ColumnLink columnlink : columnLinks) {
            JSONObject columnLink = new JSONObject();
            columnLink.put("sourceField", columnlink.getSourceField().getName());
            columnLink.put("sourceType", columnlink.getSourceField().getType());
            columnLink.put("targetField", columnlink.getTargetField().getName());
            columnLink.put("targetType", columnlink.getTargetField().getType());
            columnLink.put("isTime", columnlink.getSourceField().getIsTime());
            // isUpdate is set to "1" for every column. Only isPk and isTime vary with the source
            // field.
            columnLink.put("isUpdate", "1");
            // 主键标识为空时默认为0
            if (StringAsUtil.isBlank(columnlink.getSourceField().getIsPk())) {
                // A blank primary-key flag becomes "0". Otherwise the source field's own isPk
                // string is copied, with no check that it is "0" or "1".
                columnLink.put("isPk", "0");
            }
            else {
                columnLink.put("isPk", columnlink.getSourceField().getIsPk());
            }
            // Applies only to timestamp mode. The last link whose source isTime is "1" wins: with
            // links a(1), b(0), c(1), timefield becomes "c". If none is marked, timefield stays
            // "".
            if (pubMode == 2) {
                if ("1".equals(columnlink.getSourceField().getIsTime())) {
                    timestamp = columnlink.getSourceField().getName();
                }
            }
            list.add(columnLink);
        }
        map.put("columnLinklist", list);
        // 新增字段
        List<JSONObject> addColumnList = new ArrayList<JSONObject>();
        // addColumnlist is always sent as an empty list. None of this method's parameters feed it.
        map.put("addColumnlist", addColumnList);

        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        // A new scheduler row guid is generated on every call, even when modifying an existing
        // job. The scheduler is tied to the job through flowguid.
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        // dayOfMonth is the only schedule field converted to text; for example, 15 becomes "15".
        // The other schedule fields stay ints.
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        map.put("dxpScheduler", dxpscheduler);

        // isTruncate is unboxed by the if, so it must not be null. The server receives the letters
        // "Y" or "N" rather than a boolean.
        if (isTruncate) {
            map.put("isTruncate", "Y");
        }
        else {
            map.put("isTruncate", "N");
        }
        // screencondition is added only when conditions exist, so for a null or empty list the key
        // is absent rather than empty. Each Term becomes a map with the keys name, value and type.
        if (conditionList != null && !conditionList.isEmpty()) {
            List<Map<String, Object>> conditionMapList = new ArrayList<Map<String, Object>>();
            for (Term condition : conditionList) {
                Map<String, Object> conditionMap = new HashMap<String, Object>();
                conditionMap.put("name", condition.getTermColumn());
                conditionMap.put("value", condition.getVal());
                conditionMap.put("type", condition.getSamble());
                conditionMapList.add(conditionMap);
            }
            map.put("screencondition", conditionMapList);
        }

        // 同步历史数据
        map.put("synHistoryData", "Y");
        // rowset is sent as the string "1000", while both commit sizes go as numbers. For example,
        // the shortest overload sends 100 for inserts and 1000 for updates and deletes.
        map.put("rowset", "1000");// 每批处理的条数
        map.put("insertCommitSize", insertCommitSize);// 插入的批量提交数
        map.put("outputCommitSize", outputCommitSize);// 更新/删除的批量提交数
        map.put("timefield", timestamp);
        map.put("groupid", groupGuid);
        // tableData is always an empty string. groupid carries groupGuid, which the shortest
        // overload sets to "".
        map.put("tableData", "");
        // The request is logged before the post and the raw reply after it, so a failed call can
        // be traced from the log alone.
        logger.info("调用新增集成作业接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createFlow", map);
        logger.info("调用新增集成作业接口返回：" + result);
        // Success requires a non-blank reply that contains 成功. On failure, the raw reply is
        // appended to the description. flowguid is returned in both cases, so the caller learns
        // any guid generated above.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String createDagFlow(String restUrl, String flowGuid, String flowName, String userName,
            List<String> flowNodeList, List<DagHop> hopList, int schedulerType, int intervalSeconds,
            int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth) {
        // A blank flowGuid is replaced by a random UUID. The generated value is not returned in a
        // wrapper here, only inside whatever the server reply contains.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
        }
        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        // The scheduler goes under the key dxpscheduler. The node guid list and the DagHop list
        // are put in the map as the caller's own objects, without the per-field flattening used
        // for column links.
        map.put("dxpscheduler", dxpscheduler);
        // 传递集合
        map.put("dagNodeList", flowNodeList);
        map.put("dagEdgeList", hopList);
        map.put("userName", userName);

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/createDagFlow", map);
        return result;
    }

    @Override
    public String deleteIntegraFlow(String restUrl, List<String> guidList) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // guidList must not be null, because isEmpty is called on it. An empty list returns
        // success 0 without any request.
        if (guidList.isEmpty()) {
            resultMap.put("success", 0);
            resultMap.put("description", "集成作业guid集合为空！");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("guidList", guidList);
        logger.info("调用删除集成作业接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/deleteFlow", map);
        logger.info("调用删除集成作业接口返回：" + result);
        // Success is judged only by whether the reply contains 成功. The failure description
        // includes the raw reply.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", "删除集成作业成功！");
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "删除集成作业失败：" + result);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    /**
     * 根据集成作业guid获取日志详情列表
     *
     * @param restUrl
     *            接口地址
     * @param flowGuid
     *            集成作业guid
     * @param first
     *            开始
     * @param pageSize
     *            显示数量
     * @return 执行详情列表
     */
    public String getExecuteDetail(String restUrl, String flowGuid, int first, int pageSize) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        map.put("first", first);
        map.put("pageSize", pageSize);
        // Paging arguments are sent as ints next to the guid. The reply list comes back as raw
        // text.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getExecuteDetail", map);
        return result;
    }

    /**
     * 获取日志详情总数量
     *
     * @param restUrl
     *            接口地址
     * @param flowGuid
     *            集成作业guid
     * @return 日志详情总数量
     */
    public int getExecuteDetailCount(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getExecuteDetailCount", map);
        // The reply must be a plain integer string such as "42". Anything else, including a JSON
        // object or an empty reply, makes Integer.parseInt throw NumberFormatException to the
        // caller.
        return Integer.parseInt(result);
    }

    public String checkJobcreate(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // A blank flowGuid is rejected locally with a JSON error. Otherwise the server reply is
        // logged and returned unwrapped, so the two outcomes have different shapes.
        if (StringAsUtil.isBlank(flowGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "flowGuid不能为空");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("flowGuid", flowGuid);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/checkJobcreate", map);
        logger.info("校验订阅状态返回：" + result);
        return result;
    }

    public String getErrorMsgList(String restUrl, String batchid) {
        return null;
    }

    // 文件集成方法，ftp到ftp，需传入全量交换或直接覆盖名称
    public String createFileJob(String restUrl, String nodeGuid, String flowGuid, String flowName, int pubMode,
            int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
            int dayOfMonth, String transModels, FtpConfig ftpconfig) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // Requires nodeGuid like the table builders, but takes no pubMode validation. pubMode is
        // sent as the raw int and is not turned into a template code.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        // 处理guid
        String msg = "";
        // Same guid rule as the table builders: a generated UUID yields the message 创建, a given
        // guid yields 修改.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("nodeGuid", nodeGuid);
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("pubMode", pubMode);
        // transModels is passed through from the caller, while templateCode and groupid are sent
        // as empty strings. The FtpConfig object is sent whole under the key ftpconfig.
        map.put("transModels", transModels);
        map.put("fileFilter", "");
        map.put("ftpconfig", ftpconfig);
        map.put("templateCode", "");
        map.put("transModels", transModels);
        map.put("groupid", "");
        map.put("ftpconfig", ftpconfig);
        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        map.put("dxpScheduler", dxpscheduler);
        logger.info("调用新增文件集成作业接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createFileJob", map);
        // Success requires 成功 in a non-blank reply. flowguid is returned in both branches, so a
        // generated guid is visible to the caller.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "文件交换集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "文件交换集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    // 文件集成方法，ftp到数据库
    public String createFile2TableJob(String restUrl, String nodeGuid, String flowGuid, String flowName, int pubMode,
            int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes, int weekDay,
            int dayOfMonth, String exchangeModels, String fileFilter, String fullTransModels, String syncModels,
            String filetype, String splitCharacter, String textQualifier, String afterFTP, FtpConfig ftpConfig,
            DataBase dataBase, List<ColumnLink> columnLinks, int memory) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();
        // A blank nodeGuid stops the call before a guid is generated, so the error reply has no
        // flowguid key.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }

        // 处理guid
        String msg = "";
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("nodeGuid", nodeGuid);
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("pubMode", pubMode);
        map.put("fileFilter", fileFilter);
        map.put("templateCode", "");
        map.put("groupid", "");

        List<JSONObject> list = new ArrayList<JSONObject>();
        // 列链接
        for (ColumnLink columnlink : columnLinks) {
            JSONObject columnLink = new JSONObject();
            columnLink.put("sourceField", columnlink.getSourceField().getName());
            columnLink.put("sourceType", columnlink.getSourceField().getType());
            columnLink.put("targetField", columnlink.getTargetField().getName());
            columnLink.put("targetType", columnlink.getTargetField().getType());
            columnLink.put("isTime", columnlink.getSourceField().getIsTime());
            columnLink.put("isUpdate", "1");
            // 主键标识为空时默认为0
            if (StringAsUtil.isBlank(columnlink.getSourceField().getIsPk())) {
                columnLink.put("isPk", "0");
            }
            else {
                columnLink.put("isPk", columnlink.getSourceField().getIsPk());
            }
            list.add(columnLink);
        }
        map.put("columnLinklist", list);
        // The DataBase and FtpConfig objects are sent whole, under the keys dataBase and
        // ftpConfig.
        map.put("dataBase", dataBase);
        map.put("ftpConfig", ftpConfig);
        // 是否清空目标表
        map.put("isTruncate", "N");
        // isTruncate is fixed at "N". The exchange, full-mode and sync mode strings come from the
        // caller as they are, unlike the table builder, which derives its mode strings from
        // pubMode.
        map.put("exchangeModels", exchangeModels);
        map.put("fullTransModels", fullTransModels);
        map.put("syncModels", syncModels);
        map.put("filetype", filetype);
        map.put("splitCharacter", splitCharacter);
        map.put("textQualifier", textQualifier);
        map.put("afterFTP", afterFTP);
        // Text-file parsing settings and the memory int are passed through with no local check.
        map.put("memory", memory);

        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        // The scheduler is attached the same way as in the other builders, with a new row guid on
        // every call.
        map.put("dxpScheduler", dxpscheduler);
        logger.info("调用新增文件集成作业接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createFile2TableJob", map);
        // Success is judged by 成功 in a non-blank reply. flowguid is returned either way.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "文件交换集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "文件交换集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String createFileJobForTong(String restUrl, String flowGuid, int intervalSeconds, String planName,
            String sourceNodeId, String targetNodeId, String sourecNodeIP, String targetNodeIP, String sourceFilePath,
            String targetFilePath, String backPath) {
        return null;
    }

    @Override
    public List<String> getTongIps(String restUrl, String nodeName) {
        return null;
    }

    @Override
    public String getErrorList2(String restUrl, String flowGuid) {
        // Sends only flowGuid to the node error list endpoint and returns the reply text.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getErrorList2", map);
        return result;
    }

    /**
     * 获取交换成功或失败的信息
     *
     * @param restUrl
     *            接口地址
     * @param sourceouguid
     *            组织guid
     * @param status
     *            状态：0、成功数，1、失败条目
     * @return 详细信息
     */
    public String getChangeSuccessOrFailCount(String restUrl, String sourceouguid, String status) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("sourceouguid", sourceouguid);
        // status is sent as a string. No local check limits it to the two values listed in the doc
        // comment.
        map.put("status", status);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getChangeSuccessOrFailCount", map);
        return result;
    }

    /**
     * 获取TOP10机构在线交换信息
     *
     * @param restUrl
     *            接口地址
     * @return 交换信息详情
     */
    public String getTOP10CountyCount(String restUrl) {
        // Posts with a null body instead of a map. What goes on the wire then depends on how
        // HttpClientUtil.requestJsonPost handles null.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getTOP10CountyCount", null);
        return result;
    }

    /**
     * 历史交换数据查询
     *
     * @param restUrl
     *            接口地址
     * @return 历史交换数据列表
     */
    public String queryHistoryDataCountList(String restUrl) {
        // Defaults subscribetype to "01" and passes on to the two-argument form, which then adds a
        // null nodeguid.
        return this.queryHistoryDataCountList(restUrl, "01");
    }

    /**
     * 历史交换数据查询
     *
     * @param restUrl
     *            接口地址
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @return 历史交换数据列表
     */
    public String queryHistoryDataCountList(String restUrl, String subscribetype) {
        // Adds a null nodeguid. The key is still sent, holding null.
        return this.queryHistoryDataCountList(restUrl, subscribetype, null);
    }

    /**
     * 历史交换数据查询
     *
     * @param restUrl
     * @param subscribetype
     * @param nodeguid
     * @return
     */
    public String queryHistoryDataCountList(String restUrl, String subscribetype, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subscribetype", subscribetype);
        map.put("nodeguid", nodeguid);
        // Both keys are always present in the request, and nodeguid may be null when one of the
        // shorter overloads is used.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryHistoryDataCountList", map);
        return result;
    }

    /**
     * 本日交换数据
     *
     * @param restUrl
     *            接口地址
     * @return 本日交换数据列表
     */
    public String queryTodayDataCountList(String restUrl) {
        // Same defaulting chain as the history query: "01", then a null nodeguid.
        return this.queryTodayDataCountList(restUrl, "01");
    }

    /**
     * 本日交换数据
     *
     * @param restUrl
     *            接口地址
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @return 本日交换数据列表
     */
    public String queryTodayDataCountList(String restUrl, String subscribetype) {
        // Adds a null nodeguid before reaching the method that actually posts.
        return this.queryTodayDataCountList(restUrl, subscribetype, null);
    }

    /**
     * 本日交换数据
     *
     * @param restUrl
     * @param subscribetype
     * @param nodeguid
     *            域guid
     * @return
     */
    public String queryTodayDataCountList(String restUrl, String subscribetype, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subscribetype", subscribetype);
        map.put("nodeguid", nodeguid);
        // Sends subscribetype and nodeguid to the daily count endpoint. The reply is returned as
        // it is.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryTodayDataCountList", map);
        return result;
    }

    /**
     * 本月、本年、历史总交换数量TOP10查询
     *
     * @param restUrl
     *            接口请求地址
     * @return 查询结果
     */
    public String queryHistoryDataCountTop10List(String restUrl, String queryType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("queryType", queryType);
        // queryType is passed through. The doc comment names month, year and all-time totals, but
        // nothing here restricts the value.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryHistoryDataCountTop10List", map);
        return result;
    }

    /**
     * 本日交换总数排序(登陆前页面)
     *
     * @param restUrl
     *            接口地址
     * @return 交换数排序列表
     */
    public String queryTodayDataCountTop10List(String restUrl) {
        // No arguments besides the base address. The request body is null, as in
        // getTOP10CountyCount.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryTodayDataCountTop10List", null);
        return result;
    }

    /**
     * 成功交换日志和失败日志数量
     *
     * @param restUrl
     *            接口地址
     * @return 交换成功和失败日志数量列表
     */
    public String querySuccessAndFailCount(String restUrl) {
        // Defaults subscribetype to "01". Through the next overload, nodeguid becomes null.
        return this.querySuccessAndFailCount(restUrl, "01");
    }

    /**
     * 成功交换日志和失败日志数量
     *
     * @param restUrl
     *            接口地址
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @return 交换成功和失败日志数量列表
     */
    public String querySuccessAndFailCount(String restUrl, String subscribetype) {
        // Adds a null nodeguid before the posting method.
        return this.querySuccessAndFailCount(restUrl, subscribetype, null);
    }

    /**
     * 成功交换日志和失败日志数量
     *
     * @param restUrl
     * @param subscribetype
     * @param nodeguid
     * @return
     */
    public String querySuccessAndFailCount(String restUrl, String subscribetype, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subscribetype", subscribetype);
        map.put("nodeguid", nodeguid);
        // Returns the raw success and failure count reply.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/querySuccessAndFailCount", map);
        return result;
    }

    /**
     * 获取当日交换数量
     *
     * @param restUrl
     *            接口地址
     * @return 当日交换数量（String类型）
     */
    public String getTodayDataExchangeAmount(String restUrl) {
        // Defaults subscribetype to "01" and continues down the overload chain.
        return this.getTodayDataExchangeAmount(restUrl, "01");
    }

    /**
     * 获取当日交换数量
     *
     * @param restUrl
     *            接口地址
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @return 当日交换数量（String类型）
     */
    public String getTodayDataExchangeAmount(String restUrl, String subscribetype) {
        // Adds a null nodeguid before posting.
        return this.getTodayDataExchangeAmount(restUrl, subscribetype, null);
    }

    /**
     * 获取当日交换数量
     *
     * @param restUrl
     * @param subscribetype
     * @param nodeguid
     * @return
     */
    public String getTodayDataExchangeAmount(String restUrl, String subscribetype, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subscribetype", subscribetype);
        map.put("nodeguid", nodeguid);
        // Both subscribetype and nodeguid are sent. The reply text is returned unchanged, so the
        // count stays a string.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getTodayDataExchangeAmount", map);
        return result;
    }

    /**
     * 获取交换数量
     *
     * @param restUrl
     *            接口地址
     * @param queryType
     *            时间 最近七天 getLatestServenDataExchangeAmount，当月
     *            getCurrentMonthDataExchangeAmount， 当年
     *            getCurrentYearDataExchangeAmount
     * @return 当年或当月的每月或每天交换数量集合
     */
    public String getDuringDateDataExchangeAmount(String restUrl, String queryType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("queryType", queryType);
        // queryType selects the time range on the server. Here it is only copied into the map.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getDuringDateDataExchangeAmount", map);
        return result;
    }

    /**
     * 根据组织查询交换总量和节点数
     *
     * @param restUrl
     *            接口地址
     * @param sourceouguid
     *            源头组织guid
     * @return 交换总量和节点数
     */
    @Override
    public String queryTransCount(String restUrl, String sourceouguid) {
        // First link of a chain that fills defaults one at a time: subscribetype "01", then null
        // start and end dates, then a null nodeguid. All five queryTransCount overloads with
        // arguments end in the six-argument form.
        return this.queryTransCount(restUrl, sourceouguid, "01");
    }

    /**
     * 根据组织查询交换总量和节点数
     *
     * @param restUrl
     *            接口地址
     * @param sourceouguid
     *            源头组织guid
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @return
     */
    @Override
    public String queryTransCount(String restUrl, String sourceouguid, String subscribetype) {
        // Two null Date arguments select the five-parameter (String, String, String, Date, Date)
        // overload rather than the four-parameter Date form.
        return this.queryTransCount(restUrl, sourceouguid, subscribetype, null, null);
    }

    /**
     * 根据组织查询交换总量和节点数
     *
     * @param restUrl
     *            接口地址
     * @param sourceOuguid
     *            源头组织guid
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return
     */
    @Override
    public String queryTransCount(String restUrl, String sourceOuguid, Date startTime, Date endTime) {
        // Adds subscribetype "01" to a date-bounded query.
        return queryTransCount(restUrl, sourceOuguid, "01", startTime, endTime);
    }

    /**
     * 根据组织查询交换总量和节点数
     *
     * @param restUrl
     *            接口地址
     * @param sourceOuguid
     *            源头组织guid
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @return
     */
    @Override
    public String queryTransCount(String restUrl, String sourceOuguid, String subscribetype, Date startTime,
            Date endTime) {
        // Adds a null nodeguid. Only the six-parameter form builds the request.
        return queryTransCount(restUrl, sourceOuguid, subscribetype, startTime, endTime, null);
    }

    /**
     * 根据组织查询交换总量和节点数
     *
     * @param restUrl
     *            接口地址
     * @param sourceOuguid
     *            源头组织guid
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @param startTime
     *            开始时间
     * @param endTime
     *            结束时间
     * @param nodeguid
     *            组织id
     * @return
     */
    @Override
    public String queryTransCount(String restUrl, String sourceOuguid, String subscribetype, Date startTime,
            Date endTime, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        // The organisation guid is sent under the lowercase key sourceouguid. The Date objects are
        // placed in the map directly, so their JSON form depends on the serializer used by
        // HttpClientUtil.
        map.put("sourceouguid", sourceOuguid);
        map.put("subscribetype", subscribetype);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("nodeguid", nodeguid);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryTransCount", map);
        return result;
    }

    /**
     * 分页查询交换总数等信息结果详情
     *
     * @param restUrl
     *            接口地址
     * @param queryType
     *            查询类型 ALL:全部 SUCCESS:成功 FAIL:失败
     * @param flowguid
     *            作业guid，可以为空
     * @param sourceouguid
     *            源组织guid，可以为空
     * @param pageNumber
     *            页码
     * @param pageSize
     *            每页条数
     * @return 分页查询结果
     */
    public String getList(String restUrl, String queryType, String flowguid, String sourceouguid, String pageNumber,
            String pageSize) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("queryType", queryType);
        map.put("flowguid", flowguid);
        map.put("sourceouguid", sourceouguid);
        // pageNumber and pageSize are strings here, unlike the int paging in getExecuteDetail and
        // getDxpFlowList.
        map.put("pageNumber", pageNumber);
        map.put("pageSize", pageSize);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getList", map);
        return result;
    }

    /**
     * 查询数据详情集合的数量
     *
     * @param restUrl
     *            接口地址
     * @param queryType
     *            查询类型 ALL:全部 SUCCESS:成功 FAIL:失败
     * @param flowguid
     *            作业guid，可以为空
     * @param sourceouguid
     *            源组织guid，可以为空
     * @return 数量
     */
    public String getCount(String restUrl, String queryType, String flowguid, String sourceouguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("queryType", queryType);
        map.put("flowguid", flowguid);
        map.put("sourceouguid", sourceouguid);
        // Posts the same three filters as getList, without paging, and returns the count as raw
        // text.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getCount", map);
        return result;
    }

    /**
     * 查看交换日志分页信息
     *
     * @param restUrl
     *            接口地址
     * @param flowguid
     *            作业guid，可以为空
     * @param queryType
     *            查询类型，ALL:全部日志，SUCCESS:成功日志，FAIL:失败日志
     * @param queryFlag
     *            日志类型 1:集成方法日志 2:创建集成作业报错日志 3:数据同步报错日志
     * @param pageNumber
     *            页码
     * @param pageSize
     *            每页条数
     * @return 交换日志分页信息
     */
    public String getErrorMsgList(String restUrl, String flowguid, String queryType, int queryFlag, String pageNumber,
            String pageSize) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowguid", flowguid);
        map.put("queryType", queryType);
        // queryFlag goes as an int, while the paging values go as strings.
        map.put("queryFlag", queryFlag);
        map.put("pageNumber", pageNumber);
        map.put("pageSize", pageSize);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getErrorMsgList", map);
        return result;
    }

    /**
     * 查询交换日志总条数
     *
     * @param restUrl
     *            接口地址
     * @param flowguid
     *            作业guid，可以为空
     * @param queryType
     *            查询类型 ALL:全部 SUCCESS:成功 FAIL:失败
     * @param queryFlag
     *            日志类型 1:集成方法日志(成功日志) 2:创建集成作业报错日志 3:数据同步报错日志
     * @return 查询交换总条数（String类型）
     */
    public String getErrorMsgListCount(String restUrl, String flowguid, String queryType, int queryFlag) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowguid", flowguid);
        map.put("queryType", queryType);
        map.put("queryFlag", queryFlag);
        // Sends the same filters as getErrorMsgList, without paging. The total is returned as a
        // string.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getErrorMsgListCount", map);
        return result;
    }

    /**
     * 批量修改作业状态
     *
     * @param restUrl
     *            接口基础地址
     * @param flowGuid
     *            作业guid
     * @param type
     *            作业类型
     * @param flag
     *            状态标志
     * @return
     */
    public String changeStatus(String restUrl, String flowGuid, int type, int flag) {
        // The type argument is accepted but never sent. The call is the same as the three-argument
        // changeStatus with flag.
        return this.changeStatus(restUrl, flowGuid, flag);
    }

    /**
     * 通过作业guid查询出最近一次批量信息情况
     *
     * @param restUrl
     *            接口基础地址
     * @param flowguid
     *            作业guid
     * @return
     */
    public String getRecentBatchInfoByFlowguid(String restUrl, String flowguid) {
        // This map is both the request body and, later, the returned result. That is why the
        // output JSON also contains flowguid.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowguid", flowguid);
        // 1.获取作业的总数等于执行次数和累计同步（turncount）
        String totalCount = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getTotalSuccessByFlowguid", map);
        // 2.获取当前作业最近的批次信息
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getRecentBatchInfoByFlowguid", map);
        // Two requests have already been made: the total count and the most recent batch. If the
        // batch reply is blank, the method returns null, and the total count fetched first is
        // discarded.
        if (StringAsUtil.isNotBlank(result)) {
            // 累计同步（流转量）
            Map<String, Object> resultMap = JsonUtil.jsonToMap(result);
            // batchnum and starttime are cast to String, so the reply must hold them as JSON
            // strings. totalsuccess and status go through String.valueOf, so a numeric 1 becomes
            // "1".
            String batchnum = (String) resultMap.get("batchnum");
            String starttime = (String) resultMap.get("starttime");
            String totalsuccess = String.valueOf(resultMap.get("totalsuccess"));
            String status = String.valueOf(resultMap.get("status"));
            // 3.如果当前批次为执行中状态，则直接查询当前累计数量
            if ("1".equals(status)) {
                // Status "1" marks a batch that is still running. In that case the live count is
                // asked of the executing server named in the reply rather than taken from the
                // stored totals.
                String serverIP = (String) resultMap.get("serverIP");
                String serverPort = (String) resultMap.get("serverPort");
                String serverName = (String) resultMap.get("serverName");
                Boolean usessl = (Boolean) resultMap.get("usessl");
                // 拼接URL
                String url = usessl ? "https://" : "http://";
                if (StringAsUtil.isNotBlank(serverIP) && StringAsUtil.isNotBlank(serverPort)
                        && StringAsUtil.isNotBlank(serverName)) {
                    url += serverIP + ":" + serverPort + serverName;
                    Map<String, Object> getTransCountMap = new HashMap<String, Object>();
                    getTransCountMap.put("batchNum", batchnum);
                    String transCountResult = "";
                    // A failed live call is logged, not thrown. transCountResult then stays "",
                    // and the method returns the stored totalsuccess below.
                    try {
                        // 调用后台获取当前交换数量
                        transCountResult = HttpClientUtil.requestJsonPost(url + "/rest/dxpNode/getTransCount",
                                getTransCountMap);
                    }
                    catch (Exception e) {
                        logger.error("调用getTransCount异常：" + e);
                    }
                    if (StringAsUtil.isNotBlank(transCountResult)) {
                        // The live reply's totalSuccess replaces the stored value. A blank value
                        // becomes "0", so the caller always gets a count string.
                        String totalSuccessNum = String
                                .valueOf(JsonUtil.jsonToMap(transCountResult).get("totalSuccess"));
                        if (StringAsUtil.isBlank(totalSuccessNum)) {
                            totalSuccessNum = "0";
                        }
                        // Running-batch output: starttime from the batch reply, the live
                        // totalsuccess, and totalCount as the raw reply string of the first
                        // request.
                        map.put("starttime", starttime);
                        map.put("totalsuccess", totalSuccessNum);
                        map.put("starttime", starttime);
                        map.put("totalCount", totalCount);
                        return JsonUtil.objectToJson(map);
                    }
                }
            }
            // 成功交换数量totalsuccess
            map.put("starttime", starttime);
            // Fallback output: the same keys as the running case, but totalsuccess comes from the
            // stored batch record.
            map.put("totalsuccess", totalsuccess);
            // 最近一次执行时间
            map.put("starttime", starttime);
            map.put("totalCount", totalCount);
            return JsonUtil.objectToJson(map);
        }
        // Reached only when the recent batch reply is blank. Callers must handle a null return,
        // unlike the JSON returned on every other path.
        return null;
    }

    @Override
    public String createAPIFlow(String restUrl, String nodeGuid, DataBase targetDataBase, String sourceOuGuid,
            String targetOuGuid, String flowGuid, String flowName, int pubMode, Boolean isTruncate,
            List<ColumnLink> columnLinks, String apiUrl, String httpMethod, String contentType, String body,
            String header, String pageSizeField, String indexField, int incrementMode, String timestampField,
            String returnTimestamp, int schedulerType, int intervalSeconds, int intervalMinutes, int hour, int minutes,
            int weekDay, int dayOfMonth) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // nodeGuid is required. No source database is taken, because the data comes from the
        // remote API described by the later arguments.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);
        map.put("targetDataBase", targetDataBase);
        map.put("sourceOuGuid", sourceOuGuid);
        map.put("targetOuGuid", targetOuGuid);

        // 判断交换模式
        String templateCode = "004";
        if (StringAsUtil.isBlank(pubMode)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        // Only two modes exist here: 1 gives template 004 and 2 gives 005. A pubMode of 3, which
        // the table builders accept, is rejected with success 0.
        if (pubMode == 1) {
            // 全量
            templateCode = "004";
        }
        else if (pubMode == 2) {
            // 增量
            templateCode = "005";
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入正确的pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("templateCode", templateCode);

        // 处理guid
        String msg = "";
        // Same guid rule as the table builders: a generated UUID is reported as 创建 and a supplied
        // guid as 修改.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);

        List<JSONObject> list = new ArrayList<JSONObject>();
        // 列链接
        for (ColumnLink columnlink : columnLinks) {
            JSONObject columnLink = new JSONObject();
            columnLink.put("sourceField", columnlink.getSourceField().getName());
            columnLink.put("sourceType", columnlink.getSourceField().getType());
            columnLink.put("targetField", columnlink.getTargetField().getName());
            columnLink.put("targetType", columnlink.getTargetField().getType());
            columnLink.put("isTime", columnlink.getSourceField().getIsTime());
            columnLink.put("isUpdate", "1");
            // 主键标识为空时默认为0
            if (StringAsUtil.isBlank(columnlink.getSourceField().getIsPk())) {
                columnLink.put("isPk", "0");
            }
            else {
                columnLink.put("isPk", columnlink.getSourceField().getIsPk());
            }
            list.add(columnLink);
        }
        map.put("columnLinklist", list);
        // 新增字段
        List<JSONObject> addColumnList = new ArrayList<JSONObject>();
        map.put("addColumnlist", addColumnList);

        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        // The scheduler follows the shared pattern: a fresh row guid, linked to the flow guid,
        // with dayOfMonth as text.
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        map.put("dxpScheduler", dxpscheduler);

        // isTruncate is unboxed, so it must be non-null. It is turned into "Y" or "N".
        if (isTruncate) {
            map.put("isTruncate", "Y");
        }
        else {
            map.put("isTruncate", "N");
        }

        // rowset is fixed at "1000" and groupid and tableData at "". No commit sizes or screening
        // conditions are sent by this builder.
        map.put("rowset", "1000");// 每批处理的条数
        map.put("groupid", "");
        map.put("tableData", "");

        // 增加API集成所需要的字段
        map.put("apiUrl", apiUrl);
        // The HTTP method, content type, body, header, paging field names and timestamp settings
        // are passed through as they are. No check ties them to incrementMode.
        map.put("httpMethod", httpMethod);
        map.put("contentType", contentType);
        map.put("body", body);
        map.put("header", header);
        map.put("pageSizeField", pageSizeField);
        map.put("indexField", indexField);
        map.put("incrementMode", incrementMode);
        map.put("timestampField", timestampField);
        map.put("returnTimestamp", returnTimestamp);
        logger.info("调用新增API集成作业接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createAPIFlow", map);
        logger.info("调用新增API集成作业接口返回：" + result);
        // Success needs 成功 in a non-blank reply. The description says API集成作业, and flowguid is
        // returned in both branches.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "API集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "API集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    /**
     * 根据集成作业guid查询最近批次状态的枚举值
     *
     * @param restUrl
     *            接口地址
     * @param flowguid
     *            集成作业guid
     * @return
     */
    @Override
    public String getRecentBatchStatusByFlowguid(String restUrl, String flowguid) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowguid", flowguid);
        // Returns the raw status reply for the latest batch.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getRecentBatchStatusByFlowguid", map);
        return result;

    }

    /**
     * 根据集成作业guid分页获取批次信息
     *
     * @param restUrl
     *            接口地址
     * @param flowguid
     *            集成作业guid
     * @return
     */
    @Override
    public String getBatchInfoByFlowguid(String restUrl, String flowguid, String pageNumber, String pageSize) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowguid", flowguid);
        map.put("pageNumber", pageNumber);
        map.put("pageSize", pageSize);
        // pageNumber and pageSize are strings, posted together with the guid.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getBatchInfoByFlowguid", map);
        return result;
    }

    /**
     * 根据集成作业guid获取符合条件的批次数量
     *
     * @param restUrl
     *            接口地址
     * @param flowguid
     *            集成作业guid
     * @return
     */
    @Override
    public String getBatchInfoCountByFlowguid(String restUrl, String flowguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowguid", flowguid);
        // Returns the batch count as raw text, not parsed to an int.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getBatchInfoCountByFlowguid", map);
        return result;
    }

    /**
     * 根据集成作业guid获取所有日志详情列表（同步的数量）
     *
     * @param restUrl
     *            接口地址
     * @param flowGuid
     *            集成作业guid
     * @return
     */
    public String getExecuteAllDetail(String restUrl, String flowGuid, int first, int pageSize) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        map.put("first", first);
        map.put("pageSize", pageSize);
        // Same request shape as getExecuteDetail but a different endpoint. first and pageSize are
        // sent as ints.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getExecuteAllDetail", map);
        return result;
    }

    public String createHistoryMonitor(String restUrl, String nodeGuid, DataBase sourceDataBase, String sourceOuGuid,
            String flowGuid, String flowName, String[] tableNames, String hbaseTablename, String columnFamilyName,
            int startJob) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Only nodeGuid is validated. A null sourceDataBase passes this check and then fails at
        // the getServername call below.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);

        map.put("sourceDataBase", sourceDataBase);
        map.put("sourceOuGuid", sourceOuGuid);
        // The table name array is sent under the singular key tableName.
        map.put("tableName", tableNames);
        map.put("hbaseTable", hbaseTablename);
        map.put("columnFamilyName", columnFamilyName);
        // The server name is copied from the source DataBase to a top-level key, in addition to
        // the whole DataBase object sent under sourceDataBase.
        map.put("serverName", sourceDataBase.getServername());
        map.put("startJob", startJob);
        // A missing guid is generated silently. Unlike the table builders, no 创建 or 修改 message is
        // kept.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("groupid", "");
        logger.info("调用新增历史库监听接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createHistoryMonitor", map);
        logger.info("调用新历史库监听接口返回：" + result);
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", "开始创建历史库监听");
            resultMap.put("flowguid", flowGuid);
            // The topic is whatever follows the first "topic:" up to any later occurrence. For
            // example, a reply of "成功,topic:t1" splits into "成功," and "t1", so topic becomes "t1".
            if (result.contains("topic")) {
                String topicName = result.split("topic:")[1];
                resultMap.put("topic", topicName);
            }
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "创建历史库监听失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String editHistoryMonitor(String restUrl, String flowGuid, String[] tableNames, int startJob) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Edits require an existing flowGuid and reject a blank one locally.
        if (StringAsUtil.isBlank(flowGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入flowGuid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("tableName", tableNames);
        map.put("flowGuid", flowGuid);
        map.put("startJob", startJob);

        logger.info("调用修改历史库监听接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/editHistoryMonitor", map);
        logger.info("调用修改历史库监听接口返回：" + result);
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", "开始修改历史库监听");
            resultMap.put("flowguid", flowGuid);
            // Uses the same topic extraction as createHistoryMonitor and adds the topic key only
            // when the reply mentions topic.
            if (result.contains("topic")) {
                String topicName = result.split("topic:")[1];
                resultMap.put("topic", topicName);
            }
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "修改历史库监听失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String editHistoryMonitorStatus(String restUrl, String flowGuid, int flag) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        if (StringAsUtil.isBlank(flowGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入flowGuid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("flowGuid", flowGuid);
        map.put("flag", flag);
        String msg = "";
        // Only 0 is treated as disable (停用). Any other flag, such as 1 or 2, is described as
        // enable (启用), while the flag itself is sent unchanged.
        if (flag == 0) {
            msg = "停用";
        }
        else {
            msg = "启用";
        }

        logger.info("调用启停历史库监听接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/editHistoryMonitorStatus", map);
        logger.info("调用启停史库监听接口返回：" + result);
        // Success is judged by 成功. The description combines the action word with the outcome.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "历史库监听成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "历史库监听失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String deleteHistoryMonitor(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // A blank flowGuid is rejected before any request is logged or sent.
        if (StringAsUtil.isBlank(flowGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入flowGuid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("flowGuid", flowGuid);

        logger.info("调用删除历史库监听接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/deleteHistoryMonitor", map);
        logger.info("调用删除历史库监听接口返回：" + result);
        // Success needs 成功 in a non-blank reply. flowguid is returned in both branches.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", "删除历史库监听成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "删除历史库监听失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    /**
     * 查询节点状态
     *
     * @param nodeguid
     *            节点guid
     */
    public String getNodeStatus(String restUrl, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("nodeguid", nodeguid);
        // Sends the node guid and returns the raw status reply.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getNodeStatus", map);
        return result;
    }

    /**
     * 同步数据源到各个节点,创建集成作业前需先同步该数据源
     *
     * @param restUrl
     *            平台请求地址前缀
     * @param dataSourceInfo
     *            数据源信息
     * @param dsId
     *            节点id
     */
    @Override
    public String syncDataSource(String restUrl, String dsId, DataSource dataSourceInfo) {
        Map<String, Object> map = new HashMap<String, Object>();
        // The DataSource object is sent under the key dataBase, the same key name
        // createFile2TableJob uses for its DataBase.
        map.put("dataBase", dataSourceInfo);
        map.put("dsId", dsId);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/syncDataSource", map);
        return result;
    }

    /**
     * 删除节点上的数据源信息
     *
     * @param restUrl
     *            平台请求地址前缀
     * @param dsId
     *            节点id
     */
    @Override
    public String delDataSource(String restUrl, String dsId) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dsId", dsId);
        // This two-argument form posts dsId. The three-argument delDataSource overload does not
        // reach this endpoint.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/delDataSource", map);
        return result;
    }

    /**
     * 根据guid获取总同步量
     *
     * @param restUrl
     *            平台请求地址前缀
     * @param flowGuid
     *            作业guid
     */
    @Override
    public String getExecuteTotalCount(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        // Returns the total synced count as raw text.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getExecuteTotalCount", map);
        return result;
    }

    // 以下方法本实现不支持
    @Override
    public String delFolderSub(String restUrl, String userId, String subId) {
        return "不支持";
    }

    @Override
    public String changeFolderSubStatus(String restUrl, String userId, String subId, int flag) {
        return "不支持";
    }

    @Override
    public String createFolderJobForTong(String restUrl, String id, int workMode, String intervalSeconds,
            String scheduleWorkTime, String jobName, String soureOrgId, String targetOrgId, String sourceNodeId,
            String targetNodeId, String sourceFilePath, String targetFilePath, int sharedType, String sharedCondition,
            String remark, int isPublic, String openConditions, String storeOp, String userId, boolean isApply,
            String examineUserId) {
        return "不支持";
    }

    @Override
    public String changeSourceStatus(String restUrl, String userId, String flowGuid, int flag) {
        return "东方通专有方法，不支持";
    }

    @Override
    public String deleteSouceDBFlow(String restUrl, String userId, String flowGuid) {
        return "东方通专有方法，不支持";
    }

    @Override
    public String createTongFlow(String restUrl, String sourceNodeGuid, String targetNodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, List<TableField> sourceFieldList, List<TableField> targetFieldList, int workMode,
            String intervalSeconds, String scheduleWorkTime, List<ColumnLink> columnLinks, List<Term> conditionList,
            int sharedType, String sharedCondition, String remark, int isPublic, String openConditions, String userId,
            boolean isApply, String examineUserId, String ssoId, Boolean isSynHistory) {
        return "东方通专有方法，不支持";
    }

    @Override
    public String getSourceSubStatus(String restUrl, String userId, String flowGuid) {
        return "东方通专有方法，不支持";
    }

    @Override
    public String getSourceFolderSubStatus(String restUrl, String userId, String flowGuid) {
        return "东方通专有方法，不支持";
    }

    /**
     * 返回集成作业列表
     *
     * @param restUrl
     *            接口地址
     * @param first
     *            开始
     * @param pageSize
     *            每页条数
     * @param flowType
     *            作业类型
     * @param publishstatus
     *            发布状态 0 未发布 1 已发布
     * @return json
     */
    @Override
    public String getDxpFlowList(String restUrl, int first, int pageSize, String flowType, int publishstatus) {
        Map<String, Object> map = new HashMap<String, Object>();
        // isGovernance false separates this plain listing from the eight-argument overload. Both
        // post to the same getDxpFlowList endpoint.
        map.put("first", first);
        map.put("pageSize", pageSize);
        map.put("flowType", flowType);
        map.put("publishstatus", publishstatus);
        map.put("isGovernance", false);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getDxpFlowList", map);
        return result;
    }

    /**
     * 返回集成作业总数量
     *
     * @param restUrl
     *            接口地址
     * @param flowType
     *            作业类型
     * @param publishstatus
     *            发布状态 0 未发布 1 已发布
     * @return json
     */
    @Override
    public int getDxpFlowCount(String restUrl, String flowType, int publishstatus) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowType", flowType);
        map.put("publishstatus", publishstatus);
        map.put("isGovernance", false);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getDxpFlowCount", map);
        // Like getExecuteDetailCount, the reply must be a bare integer string. Otherwise
        // Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(result);
    }

    /**
     * 返回集成作业列表
     *
     * @param restUrl
     *            接口地址
     * @param first
     *            开始
     * @param pageSize
     *            每页条数
     * @param flowType
     *            作业类型
     * @param publishstatus
     *            发布状态 0 未发布 1 已发布
     * @return json
     */
    @Override
    public String getDxpFlowList(String restUrl, int first, int pageSize, String flowType, int publishstatus,
            String jobStatus, String logstatus, String governanceType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("first", first);
        map.put("pageSize", pageSize);
        map.put("flowType", flowType);
        map.put("publishstatus", publishstatus);
        // This overload adds the job status, log status and governance type filters and sets
        // isGovernance true on the same endpoint.
        map.put("jobStatus", jobStatus);
        map.put("logstatus", logstatus);
        map.put("governanceType", governanceType);
        map.put("isGovernance", true);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getDxpFlowList", map);
        return result;
    }

    /**
     * 返回集成作业总数量
     *
     * @param restUrl
     *            接口地址
     * @param flowType
     *            作业类型
     * @param publishstatus
     *            发布状态 0 未发布 1 已发布
     * @return json
     */
    @Override
    public int getDxpFlowCount(String restUrl, String flowType, int publishstatus, String jobStatus, String logstatus,
            String governanceType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowType", flowType);
        map.put("publishstatus", publishstatus);
        map.put("jobStatus", jobStatus);
        map.put("logstatus", logstatus);
        map.put("governanceType", governanceType);
        // Count counterpart of the governance list, with the same filters. Its reply is parsed as
        // an int too.
        map.put("isGovernance", true);
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getDxpFlowCount", map);
        return Integer.parseInt(result);
    }

    /**
     * 统计共交换数据量总数
     *
     * @param restUrl
     *            平台地址
     * @return 交换总数
     */
    @Override
    public String queryTransCount(String restUrl) {
        // Shares its path with the other queryTransCount overloads but sends a null body, so the
        // server receives no organisation, type or date filter.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryTransCount", null);
        return result;
    }

    /**
     * 返回作业组列表
     *
     * @param restUrl
     *            平台地址
     * @return json 作业组列表
     */
    @Override
    public String getDxpFlowGroupList(String restUrl) {
        // Posts with a null body and returns the group list text.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getFlowGroupList", null);
        return result;
    }

    @Override
    public String delDataSource(String restUrl, String dsId, String dsName) {
        return null;
    }

    @Override
    public String delDbJobForTong(String restUrl, String flowGuid) {
        return null;
    }

    @Override
    public String changeDbJobStatus(String restUrl, String flowGuid, int flag) {
        return null;
    }

    @Override
    public String getDbJobStatus(String restUrl, String flowGuid) {
        return null;
    }

    @Override
    public String createDataJobForTong(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String taskName,
            String flowName, int pubMode, List<ColumnLink> columnLinks, List<Term> conditionList, int workType,
            String forverTime, boolean isCreateTrigger, String ssoId) {
        return null;
    }

    /**
     * 增加水印方式创建集成作业
     *
     * @param restUrl
     *            接口地址
     * @param nodeGuid
     *            所属节点
     * @param sourceDataBase
     *            源端连接
     * @param targetDataBase
     *            目标端连接
     * @param sourceOuGuid
     *            源端组织guid
     * @param targetOuGuid
     *            目标端组织guid
     * @param flowGuid
     *            集成作业guid
     * @param flowName
     *            集成作业名称
     * @param pubMode
     *            作业模式：1、触发器，2、时间戳，3、全量
     * @param isTruncate
     *            是否批量清空目标节点表
     * @param sourceFieldList
     *            源表字段集合
     * @param columnLinks
     *            列链接信息
     * @param conditionList
     *            条件集合
     * @param schedulerType
     *            调度类型
     * @param intervalSeconds
     *            调度间隔秒钟
     * @param intervalMinutes
     *            调度间隔分钟
     * @param hour
     *            小时
     * @param minutes
     *            分钟
     * @param weekDay
     *            一周的第几天
     * @param dayOfMonth
     *            月中的第几天
     * @param groupGuid
     *            所属项目
     * @param insertCommitSize
     *            插入的批量提交数
     * @param outputCommitSize
     *            更新的批量提交数
     * @param catalog
     *            表所属类别标识
     * @return
     */
    @Override
    public String createIntegraFlowWithWaterMark(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog) {
        // The plain watermark form passes null for watermarkRestUrl, userName and userPwd. The
        // full builder then sends those keys with null values.
        return this.createIntegraFlowWithWaterMark(restUrl, nodeGuid, sourceDataBase, targetDataBase, sourceOuGuid,
                targetOuGuid, flowGuid, flowName, pubMode, isTruncate, sourceFieldList, columnLinks, conditionList,
                schedulerType, intervalSeconds, intervalMinutes, hour, minutes, weekDay, dayOfMonth, groupGuid,
                insertCommitSize, outputCommitSize, catalog, null, null, null);
    }

    /**
     * 增加水印方式创建集成作业
     *
     * @param restUrl
     *            接口地址
     * @param nodeGuid
     *            所属节点
     * @param sourceDataBase
     *            源端连接
     * @param targetDataBase
     *            目标端连接
     * @param sourceOuGuid
     *            源端组织guid
     * @param targetOuGuid
     *            目标端组织guid
     * @param flowGuid
     *            集成作业guid
     * @param flowName
     *            集成作业名称
     * @param pubMode
     *            作业模式：1、触发器，2、时间戳，3、全量
     * @param isTruncate
     *            是否批量清空目标节点表
     * @param sourceFieldList
     *            源表字段集合
     * @param columnLinks
     *            列链接信息
     * @param conditionList
     *            条件集合
     * @param schedulerType
     *            调度类型
     * @param intervalSeconds
     *            调度间隔秒钟
     * @param intervalMinutes
     *            调度间隔分钟
     * @param hour
     *            小时
     * @param minutes
     *            分钟
     * @param weekDay
     *            一周的第几天
     * @param dayOfMonth
     *            月中的第几天
     * @param groupGuid
     *            所属项目
     * @param insertCommitSize
     *            插入的批量提交数
     * @param outputCommitSize
     *            更新的批量提交数
     * @param catalog
     *            表所属类别标识
     * @param watermarkRestUrl
     *            水印平台接口地址
     * @param userName
     *            水印平台登录用户名
     * @param userPwd
     *            水印平台登录密码
     * @return
     */
    @Override
    public String createIntegraFlowWithWaterMark(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog, String watermarkRestUrl, String userName, String userPwd) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Same validation order as createIntegraFlow: nodeGuid first, then pubMode.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);

        map.put("sourceDataBase", sourceDataBase);
        map.put("targetDataBase", targetDataBase);
        map.put("sourceOuGuid", sourceOuGuid);
        map.put("targetOuGuid", targetOuGuid);

        // 判断交换模式
        String templateCode = "003";
        String transModels = "";
        String fullTransModels = "";
        if (StringAsUtil.isBlank(pubMode)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        // Accepts only modes 1 to 3. Mode 3 always becomes full_truncate, because this builder has
        // no fullTransMode parameter, and mode 4 is rejected.
        if (pubMode == 1) {
            // 001：全量交换，002：时间戳交换，003：触发器交换
            templateCode = "003";
            transModels = "I,D,U";
        }
        else if (pubMode == 2) {
            templateCode = "002";
        }
        else if (pubMode == 3) {
            // 全量清空更新
            templateCode = "001";
            fullTransModels = "full_truncate";
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入正确的pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("templateCode", templateCode);
        map.put("transModels", transModels);
        map.put("fullTransModels", fullTransModels);

        // 处理guid
        String msg = "";
        // Same guid rule as the table builders: a generated UUID is reported as 创建, a supplied one
        // as 修改.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);

        List<JSONObject> list = new ArrayList<JSONObject>();
        // 时间戳字段
        String timestamp = "";
        // 列链接
        for (ColumnLink columnlink : columnLinks) {
            // Flattens columns as in createIntegraFlow, including the last-marked timestamp rule
            // for pubMode 2.
            JSONObject columnLink = new JSONObject();
            columnLink.put("sourceField", columnlink.getSourceField().getName());
            columnLink.put("sourceType", columnlink.getSourceField().getType());
            columnLink.put("targetField", columnlink.getTargetField().getName());
            columnLink.put("targetType", columnlink.getTargetField().getType());
            columnLink.put("isTime", columnlink.getSourceField().getIsTime());
            columnLink.put("isUpdate", "1");
            // 主键标识为空时默认为0
            if (StringAsUtil.isBlank(columnlink.getSourceField().getIsPk())) {
                columnLink.put("isPk", "0");
            }
            else {
                columnLink.put("isPk", columnlink.getSourceField().getIsPk());
            }
            if (pubMode == 2) {
                if ("1".equals(columnlink.getSourceField().getIsTime())) {
                    timestamp = columnlink.getSourceField().getName();
                }
            }
            // Each column also carries its source field's mark value. This is the only per-column
            // difference from the plain builder.
            columnLink.put("mark", columnlink.getSourceField().getMark());
            list.add(columnLink);
        }
        map.put("columnLinklist", list);
        // 新增字段
        List<JSONObject> addColumnList = new ArrayList<JSONObject>();
        map.put("addColumnlist", addColumnList);

        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        // The scheduler is built the same way, with a fresh row guid on every call.
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        map.put("dxpScheduler", dxpscheduler);

        // isTruncate must be non-null, because it is unboxed. It becomes "Y" or "N".
        if (isTruncate) {
            map.put("isTruncate", "Y");
        }
        else {
            map.put("isTruncate", "N");
        }
        // Conditions are flattened to name, value and type maps. The key is omitted when the list
        // is null or empty.
        if (conditionList != null && !conditionList.isEmpty()) {
            List<Map<String, Object>> conditionMapList = new ArrayList<Map<String, Object>>();
            for (Term condition : conditionList) {
                Map<String, Object> conditionMap = new HashMap<String, Object>();
                conditionMap.put("name", condition.getTermColumn());
                conditionMap.put("value", condition.getVal());
                conditionMap.put("type", condition.getSamble());
                conditionMapList.add(conditionMap);
            }
            map.put("screencondition", conditionMapList);
        }

        // 同步历史数据
        map.put("synHistoryData", "Y");
        // Batch settings and groupid are sent as in createIntegraFlow. catalog is added below.
        map.put("rowset", "1000");// 每批处理的条数
        map.put("insertCommitSize", insertCommitSize);// 插入的批量提交数
        map.put("outputCommitSize", outputCommitSize);// 更新/删除的批量提交数
        map.put("timefield", timestamp);
        map.put("groupid", groupGuid);
        map.put("tableData", "");
        map.put("catalog", catalog);

        // 增加关于水印平台接口的参数
        map.put("watermarkRestUrl", watermarkRestUrl);
        // The watermark credentials are sent in the request body as given. The log line below goes
        // through toLogJson, which masks userPwd.
        map.put("userName", userName);
        map.put("userPwd", userPwd);

        // maskType "1" marks this request. The pseudo-column builder posts to the same createFlow
        // endpoint with maskType "2", so this key is what separates the two on the server.
        map.put("maskType", "1");

        // Logged through toLogJson rather than objectToJson, so the logged userPwd reads ******
        // while the posted map keeps the real value.
        logger.info("调用新增集成作业接口参数：" + toLogJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createFlow", map);
        logger.info("调用新增集成作业接口返回：" + result);
        // Judged by 成功 in a non-blank reply, as in createIntegraFlow. flowguid is returned in both
        // branches.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String createIntegraFlowWithPseudoColumn(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, List<TableField> sourceFieldList, List<ColumnLink> columnLinks,
            List<Term> conditionList, int schedulerType, int intervalSeconds, int intervalMinutes, int hour,
            int minutes, int weekDay, int dayOfMonth, String groupGuid, int insertCommitSize, int outputCommitSize,
            String catalog, String watermarkRestUrl, String userName, String userPwd, String pseudoColumnName,
            String tacticsId) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // The validation and template selection match the watermark builder, so the same three
        // pubMode values are accepted.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);

        map.put("sourceDataBase", sourceDataBase);
        map.put("targetDataBase", targetDataBase);
        map.put("sourceOuGuid", sourceOuGuid);
        map.put("targetOuGuid", targetOuGuid);

        // 判断交换模式
        String templateCode = "003";
        String transModels = "";
        String fullTransModels = "";
        if (StringAsUtil.isBlank(pubMode)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        // Mode 1 gives 003 with "I,D,U", mode 2 gives 002, and mode 3 gives 001 with
        // full_truncate. Any other value returns success 0.
        if (pubMode == 1) {
            // 001：全量交换，002：时间戳交换，003：触发器交换
            templateCode = "003";
            transModels = "I,D,U";
        }
        else if (pubMode == 2) {
            templateCode = "002";
        }
        else if (pubMode == 3) {
            // 全量清空更新
            templateCode = "001";
            fullTransModels = "full_truncate";
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入正确的pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("templateCode", templateCode);
        map.put("transModels", transModels);
        map.put("fullTransModels", fullTransModels);

        // 处理guid
        String msg = "";
        // Same guid rule: a generated UUID is reported as 创建, a supplied one as 修改.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);

        List<JSONObject> list = new ArrayList<JSONObject>();
        // 时间戳字段
        String timestamp = "";
        // 列链接
        for (ColumnLink columnlink : columnLinks) {
            // Flattens columns as in the watermark builder, including the mark value and the
            // last-marked timestamp for pubMode 2.
            JSONObject columnLink = new JSONObject();
            columnLink.put("sourceField", columnlink.getSourceField().getName());
            columnLink.put("sourceType", columnlink.getSourceField().getType());
            columnLink.put("targetField", columnlink.getTargetField().getName());
            columnLink.put("targetType", columnlink.getTargetField().getType());
            columnLink.put("isTime", columnlink.getSourceField().getIsTime());
            columnLink.put("isUpdate", "1");
            // 主键标识为空时默认为0
            if (StringAsUtil.isBlank(columnlink.getSourceField().getIsPk())) {
                columnLink.put("isPk", "0");
            }
            else {
                columnLink.put("isPk", columnlink.getSourceField().getIsPk());
            }
            if (pubMode == 2) {
                if ("1".equals(columnlink.getSourceField().getIsTime())) {
                    timestamp = columnlink.getSourceField().getName();
                }
            }
            columnLink.put("mark", columnlink.getSourceField().getMark());
            list.add(columnLink);
        }
        map.put("columnLinklist", list);
        // 新增字段
        List<JSONObject> addColumnList = new ArrayList<JSONObject>();
        map.put("addColumnlist", addColumnList);

        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        // The scheduler follows the shared pattern.
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        map.put("dxpScheduler", dxpscheduler);

        // isTruncate is unboxed and must be non-null.
        if (isTruncate) {
            map.put("isTruncate", "Y");
        }
        else {
            map.put("isTruncate", "N");
        }
        // Conditions are flattened into screencondition only when present.
        if (conditionList != null && !conditionList.isEmpty()) {
            List<Map<String, Object>> conditionMapList = new ArrayList<Map<String, Object>>();
            for (Term condition : conditionList) {
                Map<String, Object> conditionMap = new HashMap<String, Object>();
                conditionMap.put("name", condition.getTermColumn());
                conditionMap.put("value", condition.getVal());
                conditionMap.put("type", condition.getSamble());
                conditionMapList.add(conditionMap);
            }
            map.put("screencondition", conditionMapList);
        }

        // 同步历史数据
        map.put("synHistoryData", "Y");
        // The batch settings, timefield, groupid, tableData and catalog match the watermark
        // builder.
        map.put("rowset", "1000");// 每批处理的条数
        map.put("insertCommitSize", insertCommitSize);// 插入的批量提交数
        map.put("outputCommitSize", outputCommitSize);// 更新/删除的批量提交数
        map.put("timefield", timestamp);
        map.put("groupid", groupGuid);
        map.put("tableData", "");
        map.put("catalog", catalog);

        // 增加关于水印平台接口的参数
        map.put("watermarkRestUrl", watermarkRestUrl);
        // The credentials travel as in the watermark builder. Only the masked copy is logged.
        map.put("userName", userName);
        map.put("userPwd", userPwd);

        // 数据安全之脱敏新增参数
        map.put("maskType", "2");
        // The pseudo column name and tacticsId are passed through with no local check. maskType
        // "2" is what makes the server read them.
        map.put("pseudoColumnName", pseudoColumnName);
        map.put("tacticsId", tacticsId);

        // The log goes through toLogJson, so userPwd is masked in the log only.
        logger.info("调用新增集成作业接口参数：" + toLogJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createFlow", map);
        logger.info("调用新增集成作业接口返回：" + result);
        // Success is decided by 成功 in a non-blank reply. flowguid is returned in both branches.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String createDatabaseMonitorFlow(String restUrl, String nodeGuid, DataBase sourceDataBase,
            String sourceOuGuid, String flowGuid, String flowName, String groupGuid, String dsguid,
            String esRestIpConfig, String username, String password, List<TableCountMap> tableCountList) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Only nodeGuid is validated. This builder takes no pubMode or schedule arguments.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);

        map.put("sourceDataBase", sourceDataBase);
        map.put("sourceOuGuid", sourceOuGuid);

        // 处理guid
        String msg = "";
        // Same guid rule as the job builders: a generated UUID is reported as 创建, a supplied one
        // as 修改.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);
        map.put("dsguid", dsguid);
        map.put("groupid", groupGuid);
        // The monitoring target's address configuration, username and password are sent in the
        // body. The TableCountMap list is sent whole.
        map.put("esRestIpConfig", esRestIpConfig);
        map.put("username", username);
        map.put("password", password);
        map.put("tableCountList", tableCountList);

        // The log masks password through toLogJson. The posted map is left unmasked.
        logger.info("调用新增数据库监控作业接口参数：" + toLogJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createDatabaseMonitorFlow", map);
        logger.info("调用新增数据库监控作业接口返回：" + result);
        // Success needs 成功. The description speaks of a monitor task, and flowguid is returned
        // either way.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "监控任务成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "监控任务失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    public String createDatabaseMonitorFlow1(String restUrl, String nodeGuid, DataBase sourceDataBase,
            String sourceOuGuid, String flowGuid, String flowName, String groupGuid, String dsguid,
            String esRestIpConfig, String username, String password, List<TableCountMap> tableCountList) {
        // promap builds the first of two requests, which creates the producer job. The consumer
        // job is posted only if this one appears to succeed.
        Map<String, Object> promap = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        promap.put("nodeGuid", nodeGuid);

        promap.put("sourceDataBase", sourceDataBase);
        promap.put("sourceOuGuid", sourceOuGuid);

        // The producer's name is the fixed prefix followed by the current time in yyyyMMddHHmmss
        // form, a 14-digit suffix. Two calls within the same second therefore get the same name.
        promap.put("flowName", "归集监控-cdc" + EpointDateUtil.getCurrentDate("yyyyMMddHHmmss"));
        promap.put("groupid", groupGuid);
        promap.put("tableCountList", tableCountList);
        logger.info("调用新增数据库监控-生产者-作业接口参数：" + JsonUtil.objectToJson(promap));
        String proResult = HttpClientUtil.requestJsonPost(restUrl
                + "/rest/dxpFlowRest/createDatabaseMonitorProducerFlow", promap);
        logger.info("调用新增数据库监控-生产者-作业接口返回：" + proResult);
        // The whole producer reply string is taken as the producer guid and later sent to the
        // consumer endpoint under producerGuid.
        String producerGuid = proResult;
        // Lets a non-blank producer reply through unless it contains 失败. A blank reply or one
        // mentioning failure skips the consumer request entirely.
        if (!StringAsUtil.isBlank(proResult)
                && (!StringAsUtil.isNotBlank(proResult) || !proResult.contains("失败"))) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("nodeGuid", nodeGuid);

            map.put("sourceDataBase", sourceDataBase);
            map.put("sourceOuGuid", sourceOuGuid);

            // 处理guid
            String msg = "";
            // The flow guid is generated only on the consumer path. A failed producer step
            // therefore returns no flowguid key.
            if (StringAsUtil.isBlank(flowGuid)) {
                flowGuid = UUID.randomUUID().toString();
                msg = "创建";
            }
            else {
                msg = "修改";
            }
            map.put("flowGuid", flowGuid);
            map.put("flowName", flowName);
            map.put("dsguid", dsguid);
            map.put("groupid", groupGuid);
            map.put("esRestIpConfig", esRestIpConfig);
            map.put("username", username);
            map.put("password", password);
            map.put("tableCountList", tableCountList);
            // producerGuid links the consumer job to the producer created just before. The rest of
            // the map matches createDatabaseMonitorFlow.
            map.put("producerGuid", producerGuid);
            // The consumer map goes through toLogJson so its password is masked in the log. The
            // producer map, which has no password key, is logged with objectToJson.
            logger.info("调用新增数据库监控-消费者-作业接口参数：" + toLogJson(map));
            String result = HttpClientUtil.requestJsonPost(restUrl
                    + "/rest/dxpFlowRest/createDatabaseMonitorConsumerFlow", map);
            logger.info("调用新增数据库监控-消费者-作业接口返回：" + result);
            // The outcome of the whole call is judged by the consumer reply alone. A producer
            // created just before is not undone when the consumer call fails.
            if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
                resultMap.put("success", 1);
                resultMap.put("description", msg + "监控任务成功");
                resultMap.put("flowguid", flowGuid);
            }
            else {
                resultMap.put("success", 0);
                resultMap.put("description", msg + "监控任务失败：" + result);
                resultMap.put("flowguid", flowGuid);
            }
            return JsonUtil.objectToJson(resultMap);
        }
        else {
            // Failure of the first step returns a fixed message without the producer reply text or
            // any flowguid.
            resultMap.put("success", 0);
            resultMap.put("description", "监听任务创建失败！");
            return JsonUtil.objectToJson(resultMap);
        }
    }

    @Override
    public String updateDatabaseMonitorHistory(String restUrl, String dsguid, String esRestIpConfig, String username,
            String password, List<TableCountMap> tableCountList) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Sends only the data source guid, connection settings, credentials and table counts. No
        // job guid is involved.
        map.put("dsguid", dsguid);
        map.put("esRestIpConfig", esRestIpConfig);
        map.put("username", username);
        map.put("password", password);
        map.put("tableCountList", tableCountList);

        logger.info("调用更新数据库监控历史总量接口参数：" + toLogJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/updateDatabaseMonitorHistory", map);
        logger.info("调用更新数据库监控历史总量接口返回：" + result);
        // Success is decided by 成功. The failure description appends the raw reply.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", "修改历史总量成功");
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "修改历史总量失败：" + result);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    /**
     * 获取交换数据量
     *
     * @param queryType
     * @param flowguid
     * @param sourceouguid
     * @param targetouguid
     * @return
     */
    @Override
    public String getCountAndTimes(String restUrl, String queryType, String flowguid, String sourceouguid,
            String targetouguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("queryType", queryType);
        map.put("flowguid", flowguid);
        map.put("sourceouguid", sourceouguid);
        map.put("targetouguid", targetouguid);
        // All four filters are posted as given, including nulls. The reply text is returned
        // unchanged.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getCountAndTimes", map);
        return result;
    }

    /**
     * 根据源端或目标端组织guid统计交换数量相关信息
     *
     * @param restUrl
     * @param ouguid
     * @return
     */
    @Override
    public String getTransInfoByOuGuid(String restUrl, String ouguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ouguid", ouguid);
        // One organisation guid serves as the filter. The doc comment says it may match either the
        // source or the target side.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getTransInfoByOuGuid", map);
        return result;
    }

    /**
     * 根据flowGuid获取数据库监控表名
     *
     * @param restUrl
     * @param flowGuid
     * @return
     */
    @Override
    public String getDatabaseMonitorTableList(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        // The request and reply are both logged around the post, and the reply is returned
        // unwrapped.
        logger.info("调用获取数据库监控表名接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/getDatabaseMonitorTableList", map);
        logger.info("调用获取数据库监控表名接口返回：" + result);
        return result;
    }

    /**
     * 根据作业guid取到作业执行总数量和总执行次数
     *
     * @param restUrl
     * @param flowGuid
     * @return
     */
    @Override
    public String getTotalCountByFlowguid(String restUrl, String flowGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        // The flowGuid parameter is sent under the lowercase key flowguid, as the other dxpNode
        // endpoints expect.
        map.put("flowguid", flowGuid);
        logger.info("取到作业执行总数量和总执行次数接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/getTotalCountByFlowguid", map);
        logger.info("调用获取作业执行总数量和总执行次数接口返回：" + result);
        return result;
    }

    /**
     * 根据本周交换数据
     * 
     * @param restUrl
     *            接口地址
     * @param subscribetype
     *            'TOPIC':数据中心，'01'省回流，'02'国回流
     * @param nodeguid
     *            参数组织id
     * @return 本周交换数据列表
     */
    @Override
    public String queryWeeklyDataCountList(String restUrl, String subscribetype, String nodeguid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("subscribetype", subscribetype);
        map.put("nodeguid", nodeguid);
        // This three-argument form has no shorter defaulting overloads here. nodeguid may be
        // passed as null.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpNode/queryWeeklyDataCountList", map);
        return result;
    }

    @Override
    public String createDataxFlow(String restUrl, String flowGuid, String flowName, String dataxJson, String nodeGuid,
            int xms, int xmx) {
        // Any exception while building or posting the request becomes a JSON reply with text, code
        // "500" and state "error", the same shape createFlow uses for its local errors.
        Map<String, Object> r = new HashMap<>();
        String result = "";
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("flowGuid", flowGuid);
            map.put("flowName", flowName);
            map.put("dataxJson", dataxJson);
            map.put("nodeGuid", nodeGuid);
            map.put("xms", xms);
            map.put("xmx", xmx);
            // The job definition text is sent as a string under dataxJson, with no local parsing
            // or validation.
            result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpJobUpload/createDataxFlow", map);
            return result;
        }
        catch (Exception e) {
            r.put("text", e.getMessage());
            r.put("code", "500");
            r.put("state", "error");
            return JsonUtil.objectToJson(r);
        }
    }

    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
            String prestoName, String prestoJdbc, String nodeGuid, String prestoDbname, String userguid, String ouguid,
            String baseouguid) {
        // Fills hiveUserName and hivePasswd with "empty", leaves hiveSchemaName "" and fixes the
        // type to ModelFlowType.EDC before delegating.
        return createJob(restUrl, modelName, modelGuid, hiveName, hiveJdbc, "empty", "empty", "", prestoName,
                prestoJdbc, nodeGuid, prestoDbname, ModelFlowType.EDC, userguid, ouguid, baseouguid);
    }

    /**
     * 支持EDC和虚拟数据集创建
     * 
     * @param restUrl
     * @param modelName
     * @param modelGuid
     * @param hiveName
     * @param hiveJdbc
     * @param hiveUserName
     * @param hivePasswd
     * @param hiveSchemaName
     * @param prestoName
     * @param prestoJdbc
     * @param nodeGuid
     * @param prestoDbname
     * @param type
     * @return
     */
    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
            String hiveUserName, String hivePasswd, String hiveSchemaName, String prestoName, String prestoJdbc,
            String nodeGuid, String prestoDbname, ModelFlowType type, String userguid, String ouguid, String baseouguid) {
        // Fills prestoDsType and prestoschema with "" and the presto username and password with
        // fixed placeholder strings, then delegates to the twenty-parameter form.
        return createJob(restUrl, modelName, modelGuid, hiveName, hiveJdbc, hiveUserName, hivePasswd, hiveSchemaName,
                prestoName, prestoJdbc, "", "", "****empty***", "***empty***", nodeGuid, prestoDbname, type, userguid,
                ouguid, baseouguid);
    }

    @Override
    public String createJob(String restUrl, String modelName, String modelGuid, String hiveName, String hiveJdbc,
            String hiveUserName, String hivePasswd, String hiveSchemaName, String prestoName, String prestoJdbc,
            String prestoDsType, String prestoschema, String prestousername, String prestopassword, String nodeGuid,
            String prestoDbname, ModelFlowType type, String userguid, String ouguid, String baseouguid) {
        // Parameter names and map keys differ: prestoDsType goes under prestoDstype, prestoschema
        // under schema, and prestousername and prestopassword under username and password.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("modelName", modelName);
        map.put("modelGuid", modelGuid);
        map.put("prestoName", prestoName);
        map.put("prestoJdbc", prestoJdbc);
        map.put("prestoDstype", prestoDsType);
        map.put("schema", prestoschema);
        map.put("username", prestousername);
        map.put("password", prestopassword);

        map.put("hiveName", hiveName);
        map.put("hiveJdbc", hiveJdbc);
        map.put("hiveSchemaName", hiveSchemaName);// 数据库name
        map.put("hiveUserName", hiveUserName);
        map.put("hivePasswd", hivePasswd);

        map.put("nodeGuid", nodeGuid);
        map.put("prestoDbname", prestoDbname);

        // type must be non-null, because getValue is called on it. Its value, not the enum name,
        // goes into flowType.
        map.put("flowType", type.getValue());

        map.put("userguid", userguid);
        map.put("ouguid", ouguid);
        map.put("baseouguid", baseouguid);

        // Removes a single trailing slash so the path joins cleanly. "base/" becomes "base", but
        // "base//" only becomes "base/".
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/createJob", map);
        return result;
    }

    public String createJob(String restUrl, String modelName, String modelGuid, String dsName, String dsJdbcUrl,
            String schema, String username, String password, String nodeGuid, String dbname, ModelFlowType type,
            String userguid, String ouguid, String baseouguid) {
        // Posts to the same createJob endpoint as the overloads above, but puts the data source
        // name, JDBC URL and database name under the presto keys and sends no hive keys at all.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("modelName", modelName);
        map.put("modelGuid", modelGuid);
        map.put("prestoName", dsName);
        map.put("prestoJdbc", dsJdbcUrl);
        map.put("nodeGuid", nodeGuid);
        map.put("prestoDbname", dbname);
        map.put("schema", schema);
        map.put("username", username);
        map.put("password", password);

        // type must be non-null here too, because getValue is dereferenced.
        map.put("flowType", type.getValue());

        map.put("userguid", userguid);
        map.put("ouguid", ouguid);
        map.put("baseouguid", baseouguid);
        // Trims a single trailing slash before the path is appended.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/createJob", map);
        return result;
    }

    /**
     * 修改模型状态
     * 
     * @param modelGuid
     * @return
     */
    public String changeModelStatus(String restUrl, String modelGuid, String operator) {
        Map<String, Object> map = new HashMap<String, Object>();
        // operator is passed through. Its allowed values are decided by the server.
        map.put("modelGuid", modelGuid);
        map.put("operator", operator);

        // Trims a single trailing slash, the same way as every model endpoint in this class.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/changeModelStatus", map);
        return result;
    }

    @Override
    public String getFlowInfoByModelGuid(String restUrl, String modelGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("modelGuid", modelGuid);

        // Trims the trailing slash, then posts only the model guid.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/getFlowInfoByModelGuid", map);
        return result;
    }

    /**
     * 获取模型的运行情况
     * 
     * @param restUrl
     * @param flowGuid
     * @return
     */
    public String getModelRunningStatus(String restUrl, String flowGuid, int first, int pageSize) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("flowGuid", flowGuid);
        map.put("first", first);
        map.put("pageSize", pageSize);

        // Paging is sent as ints together with the flow guid, after the same slash trimming.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/getModelRunningStatus", map);
        return result;
    }

    /**
     * 根据模型guid获取模型的flowsql
     * 
     * @param restUrl
     * @param modelGuid
     * @return
     */
    @Override
    public String getFlowSqlByModelGuid(String restUrl, String modelGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("modelGuid", modelGuid);

        // Trims a single trailing slash before posting the model guid.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/getFlowSqlByModelGuid", map);
        return result;
    }

    @Override
    public String deleteModel(String restUrl, String modelGuid) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("modelGuid", modelGuid);

        // Same slash trimming. The raw delete reply is returned.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/deleteModel", map);
        return result;
    }

    /**
     * 数据安全之datats脱敏新增参数
     * 
     * @param url
     * @param flowNum
     * @param stepNum
     * @param chineseFromTable
     * @param chineseTargetTable
     * @param ouName
     * @param ouGuid
     * @param operateDescribe
     */
    public String createIntegraFlowWithDatats(String restUrl, String nodeGuid, DataBase sourceDataBase,
            DataBase targetDataBase, String sourceOuGuid, String targetOuGuid, String flowGuid, String flowName,
            int pubMode, Boolean isTruncate, int fullTransMode, List<TableField> sourceFieldList,
            List<ColumnLink> columnLinks, List<Term> conditionList, int schedulerType, int intervalSeconds,
            int intervalMinutes, int hour, int minutes, int weekDay, int dayOfMonth, String groupGuid,
            int insertCommitSize, int outputCommitSize, String url, String flowNum, String stepNum,
            String chineseFromTable, String chineseTargetTable, String ouName, String ouGuid, String operateDescribe,
            String custom) {
        Map<String, Object> map = new HashMap<String, Object>();
        Map<String, Object> resultMap = new HashMap<String, Object>();

        // Validates nodeGuid first, like the other table builders.
        if (StringAsUtil.isBlank(nodeGuid)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入节点guid");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("nodeGuid", nodeGuid);

        map.put("sourceDataBase", sourceDataBase);
        map.put("targetDataBase", targetDataBase);
        map.put("sourceOuGuid", sourceOuGuid);
        map.put("targetOuGuid", targetOuGuid);

        // 判断交换模式
        String templateCode = "008";
        String transModels = "";
        String fullTransModels = "";
        if (StringAsUtil.isBlank(pubMode)) {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入pubMode");
            return JsonUtil.objectToJson(resultMap);
        }
        // This builder accepts only pubMode 1, which it turns into template 008 with "I,D,U".
        // Every other mode returns success 0 with a message saying only trigger-based increments
        // are supported.
        if (pubMode == 1) {
            // 001：全量交换，002：时间戳交换，003：触发器交换，008：datats触发器方式
            templateCode = "008";
            transModels = "I,D,U";
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", "传入参数有误，请传入正确的pubMode，暂只支持触发器增量");
            return JsonUtil.objectToJson(resultMap);
        }
        map.put("templateCode", templateCode);
        map.put("transModels", transModels);
        map.put("fullTransModels", fullTransModels);

        // 处理guid
        String msg = "";
        // Same guid rule: a generated UUID is reported as 创建, a supplied one as 修改.
        if (StringAsUtil.isBlank(flowGuid)) {
            flowGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }
        map.put("flowGuid", flowGuid);
        map.put("flowName", flowName);

        List<JSONObject> list = new ArrayList<JSONObject>();
        // 时间戳字段
        String timestamp = "";
        // 列链接
        for (ColumnLink columnlink : columnLinks) {
            // Flattens columns the same way as createIntegraFlow, with isUpdate "1" and blank isPk
            // set to "0".
            JSONObject columnLink = new JSONObject();
            columnLink.put("sourceField", columnlink.getSourceField().getName());
            columnLink.put("sourceType", columnlink.getSourceField().getType());
            columnLink.put("targetField", columnlink.getTargetField().getName());
            columnLink.put("targetType", columnlink.getTargetField().getType());
            columnLink.put("isTime", columnlink.getSourceField().getIsTime());
            columnLink.put("isUpdate", "1");
            // 主键标识为空时默认为0
            if (StringAsUtil.isBlank(columnlink.getSourceField().getIsPk())) {
                columnLink.put("isPk", "0");
            }
            else {
                columnLink.put("isPk", columnlink.getSourceField().getIsPk());
            }
            if (pubMode == 2) {
                if ("1".equals(columnlink.getSourceField().getIsTime())) {
                    timestamp = columnlink.getSourceField().getName();
                }
            }
            list.add(columnLink);
        }
        map.put("columnLinklist", list);
        // 新增字段
        List<JSONObject> addColumnList = new ArrayList<JSONObject>();
        map.put("addColumnlist", addColumnList);

        // 定时调度
        DxpScheduler dxpscheduler = new DxpScheduler();
        // The scheduler follows the shared pattern, including the fresh row guid.
        dxpscheduler.setRowGuid(UUID.randomUUID().toString());
        dxpscheduler.setFlowguid(flowGuid);
        dxpscheduler.setSchedulertype(schedulerType);
        dxpscheduler.setIntervalseconds(intervalSeconds);
        dxpscheduler.setIntervalMinutes(intervalMinutes);
        dxpscheduler.setHour(hour);
        dxpscheduler.setMinutes(minutes);
        dxpscheduler.setWeekday(weekDay);
        dxpscheduler.setDayofmonth(String.valueOf(dayOfMonth));
        map.put("dxpScheduler", dxpscheduler);

        // isTruncate is unboxed and must be non-null.
        if (isTruncate) {
            map.put("isTruncate", "Y");
        }
        else {
            map.put("isTruncate", "N");
        }
        // The conditions key is added only for a non-empty list.
        if (conditionList != null && !conditionList.isEmpty()) {
            List<Map<String, Object>> conditionMapList = new ArrayList<Map<String, Object>>();
            for (Term condition : conditionList) {
                Map<String, Object> conditionMap = new HashMap<String, Object>();
                conditionMap.put("name", condition.getTermColumn());
                conditionMap.put("value", condition.getVal());
                conditionMap.put("type", condition.getSamble());
                conditionMapList.add(conditionMap);
            }
            map.put("screencondition", conditionMapList);
        }

        // 同步历史数据
        map.put("synHistoryData", "Y");
        // Batch settings match createIntegraFlow. fullTransModels stays "" because only mode 1
        // gets this far.
        map.put("rowset", "1000");// 每批处理的条数
        map.put("insertCommitSize", insertCommitSize);// 插入的批量提交数
        map.put("outputCommitSize", outputCommitSize);// 更新/删除的批量提交数
        map.put("timefield", timestamp);
        map.put("groupid", groupGuid);
        map.put("tableData", "");

        // The caller's url, flow and step numbers, table captions, organisation fields, operation
        // description and custom value are added with no local checks.
        map.put("url", url);
        map.put("flowNum", flowNum);
        map.put("stepNum", stepNum);
        map.put("chineseFromTable", chineseFromTable);
        map.put("chineseTargetTable", chineseTargetTable);

        map.put("ouName", ouName);
        map.put("ouGuid", ouGuid);
        map.put("operateDescribe", operateDescribe);

        map.put("custom", custom);

        logger.info("调用新增集成作业接口参数：" + JsonUtil.objectToJson(map));
        // Posts to the createDatatsFlow endpoint instead of createFlow. The 成功 test and the result
        // shape are the same.
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpFlowRest/createDatatsFlow", map);
        logger.info("调用新增集成作业接口返回：" + result);
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "集成作业成功");
            resultMap.put("flowguid", flowGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "集成作业失败：" + result);
            resultMap.put("flowguid", flowGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

    @Override
    public String getModelGuid(String restUrl, String type) {
        // A blank type returns a plain-text message, not the JSON most other validation failures
        // produce, so callers cannot parse every reply the same way.
        if (StringAsUtil.isBlank(type)) {
            return "创建失败!请填写模型类型！";
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", type);

        // Trims one trailing slash before the model guid request is posted.
        if (restUrl.endsWith("/")) {
            restUrl = restUrl.substring(0, restUrl.length() - 1);
        }

        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpModelFlowRest/getModelGuid", map);
        return result;
    }

    /**
     * 创建实时任务
     */
    @Override
    public String createFlinkSqlTask(String restUrl, String taskGuid, String taskName, String nodeGuid,
            String sqlContent, List<DxpSdkTaskSource> taskSourceList, List<DxpSdkTaskSink> taskSinkList,
            List<DxpSdkTaskDimensionTable> taskDimensionTableList, List<String> functionGuidList) {
        String msg = "";
        // A blank taskGuid becomes a random UUID reported as 创建. A supplied guid is reported as
        // 修改.
        if (StringAsUtil.isBlank(taskGuid)) {
            taskGuid = UUID.randomUUID().toString();
            msg = "创建";
        }
        else {
            msg = "修改";
        }

        // A raw Map is used here. The source, sink and dimension table lists and the function guid
        // list are sent as the caller's objects.
        Map map = new HashMap();
        map.put("taskGuid", taskGuid);
        map.put("taskName", taskName);
        map.put("nodeGuid", nodeGuid);
        map.put("sqlContent", sqlContent);
        map.put("taskSourceList", taskSourceList);
        map.put("taskSinkList", taskSinkList);
        map.put("taskDimensionTableList", taskDimensionTableList);
        map.put("functionGuidList", functionGuidList);

        logger.info("调用新增实时任务接口参数：" + JsonUtil.objectToJson(map));
        String result = HttpClientUtil.requestJsonPost(restUrl + "/rest/dxpRealTimeFlowRest/createFlinkSqlTask", map);
        logger.info("调用新增实时任务接口返回：" + result);

        Map<String, Object> resultMap = new HashMap<String, Object>();
        // Success needs 成功 in a non-blank reply. The task guid is returned under the key flowguid,
        // the same key the job builders use.
        if (StringAsUtil.isNotBlank(result) && result.contains("成功")) {
            resultMap.put("success", 1);
            resultMap.put("description", msg + "实时任务成功");
            resultMap.put("flowguid", taskGuid);
        }
        else {
            resultMap.put("success", 0);
            resultMap.put("description", msg + "实时任务失败：" + result);
            resultMap.put("flowguid", taskGuid);
        }
        return JsonUtil.objectToJson(resultMap);
    }

}
