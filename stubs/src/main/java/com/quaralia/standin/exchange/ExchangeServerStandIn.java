// Stand-in for the outside data exchange server that the SDK's TONG back end (TongDxpUtil) calls: its records kept in memory.
package com.quaralia.standin.exchange;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST /cloud/wbService/external/{area}/{kind}[/{group}]/{op} with a JSON body. Records are kept by kind (node,
 * servers, user, dataSource, pub, sub, task, ...) and by the id handed out on add; pubSub/common calls reach pub
 * (type 2) or sub (type 3). Lists hold the records' plain fields, filtered by the body's non-blank fields that the
 * records have (names match by part).
 */
@RestController
public class ExchangeServerStandIn
{
    private static final List<String> PAGING = List.of("curPageNum", "countPerPage", "pageSize", "type", "dataType");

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
            kind = in.getIntValue("type") == 2 ? "pub" : in.getIntValue("type") == 3 ? "sub" : "task";
        }
        Map<String, JSONObject> kept = records.computeIfAbsent(kind, k -> new ConcurrentHashMap<>());
        String id = in.getString("id") != null ? in.getString("id") : in.getString("subId");
        JSONObject record = id == null ? null : kept.get(id);
        switch (op) {
            case "add":
            case "addOrUpdate":
            case "sub":
            case "pubAdd":
                for (JSONObject other : kept.values()) {
                    if (in.getString("name") != null && in.getString("name").equals(other.getString("name"))) {
                        return answer(false, "名字重复", null);
                    }
                }
                record = new JSONObject(in);
                record.put("id", UUID.randomUUID().toString());
                record.put("status", "0");
                record.put("state", 0);
                record.put("subNum", 0);
                kept.put(record.getString("id"), record);
                subscribed(in.getString("pubId"), 1);
                return answer(true, "sub".equals(kind) ? "订阅成功" : "新增成功", record.getString("id"));
            case "list":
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
                in.remove("id");
                record.putAll(in);
                return answer(true, "sub".equals(kind) ? "修改订阅成功" : "修改成功", id);
            case "del":
            case "delete":
                kept.remove(id);
                subscribed(record.getString("pubId"), -1);
                return answer(true, "删除成功", id);
            case "start":
            case "stop":
                record.put("status", "start".equals(op) ? "1" : "0");
                record.put("state", "start".equals(op) ? 1 : 0);
                return answer(true, "start".equals(op) ? "启动成功" : "停止成功", id);
            default:
                return answer(true, "操作成功", id);
        }
    }

    private void subscribed(String pubId, int change) {
        JSONObject pub = pubId == null ? null : records.getOrDefault("pub", Map.of()).get(pubId);
        if (pub != null) {
            pub.put("subNum", pub.getIntValue("subNum") + change);
        }
    }

    private static String list(String kind, Map<String, JSONObject> kept, JSONObject in) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject record : kept.values()) {
            boolean match = in.getIntValue("curPageNum") <= 1;
            for (Map.Entry<String, Object> filter : in.entrySet()) {
                String value = filter.getValue() == null ? "" : filter.getValue().toString();
                String key = "searchName".equals(filter.getKey()) ? "name" : filter.getKey();
                if (match && !value.isEmpty() && !PAGING.contains(key) && record.containsKey(key)) {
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
                rows.add(row);
            }
        }
        JSONObject data = new JSONObject();
        data.put("totalPageNum", kept.isEmpty() ? 0 : 1);
        data.put("dataSource".equals(kind) ? "dataSourceList"
                : "user".equals(kind) || "servers".equals(kind) ? "datasList" : "list", rows);
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        answer.put("msg", "查询成功");
        answer.put("data", "node".equals(kind) ? rows : data);
        return answer.toJSONString();
    }

    private static String answer(boolean success, String msg, String id) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("msg", msg);
        answer.put("data", id);
        return JSON.toJSONString(answer);
    }
}
