// Stand-in for the history-database monitors that the SDK calls at /rest/dxpFlowRest/*HistoryMonitor (a monitor feeds an HBase history store through a topic): monitors kept in memory, nothing is watched.
package com.quaralia.standin.history;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST with a JSON body; monitors are kept by flowGuid. The answers are plain text holding 成功 on success; create and
 * edit end in "topic:" and the monitor's topic, which the SDK cuts out. status is 1 (started) or 0 (stopped).
 */
@RestController
public class HistoryMonitorStandIn
{
    private final Map<String, JSONObject> monitors = new ConcurrentHashMap<>();

    @PostMapping("/rest/dxpFlowRest/createHistoryMonitor")
    public String create(@RequestBody JSONObject body) {
        String guid = body.getString("flowGuid");
        JSONObject monitor = monitors.computeIfAbsent(guid, k -> new JSONObject());
        monitor.putAll(body);
        monitor.put("topic", "history_" + guid);
        monitor.put("status", body.getIntValue("startJob"));
        return "创建历史库监听成功topic:" + monitor.getString("topic");
    }

    @PostMapping("/rest/dxpFlowRest/editHistoryMonitor")
    public String edit(@RequestBody JSONObject body) {
        JSONObject monitor = find(body);
        if (monitor == null) {
            return "历史库监听不存在：" + body.getString("flowGuid");
        }
        monitor.put("tableName", body.get("tableName"));
        monitor.put("status", body.getIntValue("startJob"));
        return "修改历史库监听成功topic:" + monitor.getString("topic");
    }

    /** The SDK's flag sets the monitor's status: 0 stops it, any other flag starts it. */
    @PostMapping("/rest/dxpFlowRest/editHistoryMonitorStatus")
    public String editStatus(@RequestBody JSONObject body) {
        JSONObject monitor = find(body);
        if (monitor == null) {
            return "历史库监听不存在：" + body.getString("flowGuid");
        }
        monitor.put("status", body.getIntValue("flag") == 0 ? 0 : 1);
        return monitor.getIntValue("status") == 1 ? "启用成功" : "停用成功";
    }

    @PostMapping("/rest/dxpFlowRest/deleteHistoryMonitor")
    public String delete(@RequestBody JSONObject body) {
        return find(body) != null && monitors.remove(body.getString("flowGuid")) != null ? "删除成功"
                : "历史库监听不存在：" + body.getString("flowGuid");
    }

    private JSONObject find(JSONObject body) {
        String guid = body.getString("flowGuid");
        return guid == null ? null : monitors.get(guid);
    }
}
