// Stand-in for the outside data exchange server that the SDK's TONG back end (TongDxpUtil) calls: its records kept in memory.
package com.quaralia.standin.exchange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST /cloud/wbService/external/{area}/{kind}[/{group}]/{op} with a JSON body. Records are kept by kind (node,
 * servers, user, dataSource, pub, sub, task, process, ...) and by the id handed out on add; pubSub/common calls reach
 * process (type 1), pub (type 2) or sub (type 3). The resource catalogue (source, sourcePub, sourceSub) keeps its db,
 * table and folder records apart; there "list" shows the records of the step before (registered ones to publish,
 * published ones to subscribe) and "myList" one's own. Lists hold the records' plain fields, filtered by the body's
 * non-blank fields that the records have (names match by part), with their total, under the key their callers read.
 * A publish (table or folder) or a table subscription leaves a pending approval of its department (sourceApproval);
 * approving that leaves the platform's. Server rows carry their addresses and node, data source rows their node's name.
 */
@RestController
public class ExchangeServerStandIn
{
    private static final List<String> PAGING = List.of("curPageNum", "countPerPage", "pageSize", "type", "dataType");

    /** The key of a list by the kind listed (else datasList); the pubSub lists are cut out of the text at "list". */
    private static final Map<String, List<String>> LIST_KEYS = Map.of("dataSource", List.of("dataSourceList"), "pub",
            List.of("list"), "sub", List.of("list"), "process", List.of("list"), "task", List.of("taskList"),
            "source/db", List.of("sourceList"), "sourcePub/table", List.of("tableList", "datasList"));

    /** Filters that the records hold under another name. */
    private static final Map<String, String> FILTER_ALIASES = Map.of("searchName", "name", "pubName", "name",
            "subName", "name", "searchTableName", "tableName", "dbId", "dbSourceId", "serverName", "name");

    /** The keys that calls send a record's id under. */
    private static final List<String> ID_KEYS = List.of("id", "subId", "ids", "subIds", "taskId");

    private static final Map<String, List<String>> ID_ALIASES = Map.of("task", List.of("taskId"), "sourcePub",
            List.of("pubId", "rdsPubId", "spId"), "sourceSub", List.of("subId"));

    private final Map<String, Map<String, JSONObject>> records = new ConcurrentHashMap<>();

    @PostMapping("/cloud/wbService/external/{area}/{kind}/{op}")
    public String call(@PathVariable String kind, @PathVariable String op, @RequestBody(required = false) JSONObject body) {
        return call(kind, "", op, body);
    }

    @PostMapping("/cloud/wbService/external/{area}/{kind}/{group}/{op}")
    public synchronized String call(@PathVariable String kind, @PathVariable String group, @PathVariable String op,
            @RequestBody(required = false) JSONObject body) {
        JSONObject in = body == null ? new JSONObject() : body;
        if ("pubSub".equals(kind)) {
            kind = in.getIntValue("type") == 2 ? "pub" : in.getIntValue("type") == 3 ? "sub" : "process";
        }
        if (kind.startsWith("source") && !group.isEmpty()) {
            kind = kind + "/" + group;
        }
        Map<String, JSONObject> kept = kept(kind);
        String id = null;
        for (String key : ID_KEYS) {
            id = id == null ? in.getString(key) : id;
        }
        JSONObject record = id == null ? null : kept.get(id);
        switch (op) {
            case "add":
            case "addOrUpdate":
            case "sub":
            case "pubAdd":
                // a folder subscription carries its name as subName
                String nameKey = "sourceSub/folder".equals(kind) ? "subName" : "name";
                for (JSONObject other : kept.values()) {
                    if (in.getString(nameKey) != null && in.getString(nameKey).equals(other.getString(nameKey))) {
                        return answer(false, "名字重复", null);
                    }
                }
                record = new JSONObject(in);
                record.put("id", UUID.randomUUID().toString());
                // the id again under the name that the lists' readers take it by
                for (String alias : ID_ALIASES.getOrDefault(kind.split("/")[0], List.of())) {
                    record.put(alias, record.getString("id"));
                }
                record.put("status", "0");
                record.put("state", 0);
                record.put("subNum", 0);
                kept.put(record.getString("id"), record);
                subscribed(in.getString("pubId"), 1);
                if (kind.startsWith("sourcePub/") || "sourceSub/table".equals(kind)) {
                    pending(kind, record);
                }
                if ("sub".equals(op)) {
                    JSONObject data = new JSONObject();
                    data.put("id", record.getString("id"));
                    data.put("success", true);
                    data.put("dataMsg", "订阅成功");
                    return answer(true, "订阅成功", data);
                }
                return answer(true, "sub".equals(kind) ? "订阅成功" : "新增成功", record.getString("id"));
            case "list":
                String listed = kind.startsWith("sourcePub/") ? kind.replace("sourcePub", "source")
                        : kind.startsWith("sourceSub/") ? kind.replace("sourceSub", "sourcePub") : kind;
                return list(listed, kept(listed), in);
            case "myList":
                return list(kind, kept, in);
            default:
                if (record == null) {
                    return answer(false, "记录不存在：" + id, null);
                }
        }
        switch (op) {
            case "modify":
            case "update":
                // a change keeps the record's id and its owner
                in.remove("id");
                in.remove("userId");
                record.putAll(in);
                return answer(true, "sub".equals(kind) ? "修改订阅成功" : "修改成功", id);
            case "del":
            case "delete":
                kept.remove(id);
                subscribed(record.getString("pubId"), -1);
                return answer(true, "删除成功", "sourceSub/table".equals(kind) ? Map.of("msg", "删除订阅资源成功") : id);
            case "start":
            case "stop":
                record.put("status", "start".equals(op) ? "1" : "0");
                record.put("state", "start".equals(op) ? 1 : 0);
                return answer(true, "start".equals(op) ? "启动成功" : "停止成功", id);
            case "myDetail":
                JSONObject detail = (JSONObject) record.clone();
                detail.putIfAbsent("subName", record.getString("name"));
                if (kind.endsWith("folder")) {
                    detail.put("subServer", subServer(record));
                    return answer(true, "查询成功", Map.of("subDetail", detail));
                }
                return answer(true, "查询成功", detail);
            case "approval":
                if (record.getIntValue("isApproval") == 1) {
                    return answer(false, "操作失败，该资源已经审核！", null);
                }
                record.put("isApproval", 1);
                record.put("approvalResult", in.getIntValue("result"));
                // the department's approval passes it on to the platform's, which any examiner lists
                if (record.getIntValue("applicationObject") == 1 && in.getIntValue("result") == 1) {
                    approval(null, record.getString("sourceName"), record.getIntValue("sourceType"),
                            record.getIntValue("applicationType"), 2);
                }
                return answer(true, "审核成功", id);
            default:
                return answer(true, "操作成功", id);
        }
    }

    /**
     * The exchange server's own pages, called through it: a table subscription's history sync (GET, the id in tourl)
     * and a process's trigger (a form POST with dbId), done when the record they name exists.
     */
    @RequestMapping("/cloud/externalCall")
    public synchronized String externalCall(@RequestParam String tourl, @RequestParam(required = false) String dbId) {
        String history = "/subResource/subHistoryData.do?subId=";
        String id = tourl.startsWith(history) ? tourl.substring(history.length()) : dbId;
        String kind = tourl.startsWith(history) ? "sourceSub/table"
                : "/process/buildSubTrigger.do".equals(tourl) ? "process" : "";
        JSONObject answer = new JSONObject();
        answer.put("success", id != null && kept(kind).containsKey(id));
        if (!answer.getBooleanValue("success")) {
            answer.put("msg", "记录不存在：" + id);
            answer.put("error", answer.get("msg"));
        }
        return answer.toJSONString();
    }

    private Map<String, JSONObject> kept(String kind) {
        return records.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
    }

    /**
     * A publish or a table subscription waits for its department's approval, by the name of the registered table
     * (tableId, pubTabId) or folder (folderId); a folder publish keeps that name, which its subscribers search by.
     */
    private void pending(String kind, JSONObject record) {
        boolean folder = kind.endsWith("folder");
        String registered = folder ? record.getString("folderId")
                : record.getString(kind.startsWith("sourceSub") ? "pubTabId" : "tableId");
        JSONObject source = kept(folder ? "source/folder" : "source/table").get(String.valueOf(registered));
        String sourceName = source == null ? null : source.getString(folder ? "folderName" : "name");
        if (folder) {
            record.put("folderName", sourceName);
        }
        approval(record.getString("userId"), sourceName, folder ? 4 : 1, kind.startsWith("sourceSub") ? 2 : 1, 1);
    }

    private void approval(String userId, String sourceName, int sourceType, int applicationType,
            int applicationObject) {
        JSONObject approval = new JSONObject();
        approval.put("id", UUID.randomUUID().toString());
        if (userId != null) {
            approval.put("userId", userId);
        }
        approval.put("sourceName", sourceName);
        approval.put("sourceType", sourceType);
        approval.put("applicationType", applicationType);
        approval.put("applicationObject", applicationObject);
        approval.put("isApproval", 0);
        kept("sourceApproval").put(approval.getString("id"), approval);
    }

    /** The server a folder subscription goes to: the one it names, else the first of its node's. */
    private String subServer(JSONObject sub) {
        String serverId = sub.getString("destFolderServerId");
        JSONObject node = kept("node").get(String.valueOf(sub.get("destFolderNodeId")));
        if ((serverId == null || serverId.isEmpty()) && node != null) {
            serverId = String.valueOf(node.get("serverIds")).split(",")[0];
        }
        JSONObject server = kept("servers").get(String.valueOf(serverId));
        return server == null ? null : server.getString("name");
    }

    private void subscribed(String pubId, int change) {
        JSONObject pub = pubId == null ? null : records.getOrDefault("pub", Map.of()).get(pubId);
        if (pub != null) {
            pub.put("subNum", pub.getIntValue("subNum") + change);
        }
    }

    private String list(String kind, Map<String, JSONObject> kept, JSONObject in) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject record : kept.values()) {
            boolean match = in.getIntValue("curPageNum") <= 1;
            for (Map.Entry<String, Object> filter : in.entrySet()) {
                String value = filter.getValue() == null ? "" : filter.getValue().toString();
                String key = record.containsKey(filter.getKey()) ? filter.getKey()
                        : FILTER_ALIASES.getOrDefault(filter.getKey(), filter.getKey());
                // "all" (isApproval, approvalResult) matches anything
                if (match && !value.isEmpty() && !"all".equals(value) && !PAGING.contains(key)
                        && record.containsKey(key)) {
                    String have = String.valueOf(record.get(key));
                    match = "name".equals(key) ? have.contains(value) : have.equals(value);
                }
            }
            if (match) {
                JSONObject row = new JSONObject();
                // plain fields only: the SDK cuts a list out of the answer's text up to the first ']'
                record.forEach((k, v) -> {
                    if (!(v instanceof Iterable) && !(v instanceof Map) && !String.valueOf(v).startsWith("[")) {
                        row.put(k, v);
                    }
                });
                if ("servers".equals(kind)) {
                    JSONArray ips = record.getJSONArray("serverIpList");
                    row.put("ips", ips == null ? "" : ips.stream().map(ip -> String.valueOf(((Map<?, ?>) ip).get("ip")))
                            .collect(Collectors.joining(",")));
                    row.put("nodeName", "");
                    for (JSONObject node : kept("node").values()) {
                        List<String> held = Arrays.asList(String.valueOf(node.get("serverIds")).split(","));
                        if (held.contains(record.getString("id"))) {
                            row.put("nodeName", node.getString("name"));
                        }
                    }
                }
                if ("dataSource".equals(kind)) {
                    JSONObject node = kept("node").get(String.valueOf(record.get("logicNodeId")));
                    row.put("logicNodeName", node == null ? null : node.getString("name"));
                }
                rows.add(row);
            }
        }
        JSONObject data = new JSONObject();
        data.put("totalPageNum", kept.isEmpty() ? 0 : 1);
        data.put("total", rows.size());
        for (String key : LIST_KEYS.getOrDefault(kind, List.of("datasList"))) {
            data.put(key, rows);
        }
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("msg", "查询成功");
        answer.put("data", "node".equals(kind) ? rows : data);
        // the same rows under two keys are written out twice, not as a reference
        return JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static String answer(boolean success, String msg, Object id) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("msg", msg);
        answer.put("data", id);
        return JSON.toJSONString(answer);
    }
}
