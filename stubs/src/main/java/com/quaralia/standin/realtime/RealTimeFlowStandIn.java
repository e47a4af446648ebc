// Stand-in for the real-time (Flink) task service that the SDK calls at /rest/dxpRealTimeFlowRest/*: tasks kept in memory, no Flink cluster.
package com.quaralia.standin.realtime;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * POST with a JSON body. Tasks are kept by their guid (taskGuid on create/start/stop, rowGuid on status/delete), in
 * the order they were created; status is "0" (stopped) or "1" (running). Answers hold 成功 where the call succeeded.
 */
@RestController
@RequestMapping("/rest/dxpRealTimeFlowRest")
public class RealTimeFlowStandIn
{
    private final Map<String, JSONObject> tasks = new ConcurrentHashMap<>();

    private final List<String> order = new ArrayList<>();

    @PostMapping("/createFlinkSqlTask")
    public synchronized String create(@RequestBody JSONObject body) {
        String guid = body.getString("taskGuid");
        JSONObject task = tasks.get(guid);
        if (task == null) {
            task = new JSONObject();
            task.put("status", "0");
            tasks.put(guid, task);
            order.add(guid);
        }
        task.putAll(body);
        task.put("rowGuid", guid);
        return answer(true, "保存实时任务成功");
    }

    @PostMapping("/startFlinkJob")
    public String start(@RequestBody JSONObject body) {
        return switchTo(body.getString("taskGuid"), "1", "启动");
    }

    @PostMapping("/stopFlinkJob")
    public String stop(@RequestBody JSONObject body) {
        return switchTo(body.getString("taskGuid"), "0", "停止");
    }

    private String switchTo(String guid, String status, String op) {
        JSONObject task = guid == null ? null : tasks.get(guid);
        if (task == null) {
            return answer(false, op + "失败：实时任务不存在：" + guid);
        }
        task.put("status", status);
        return answer(true, op + "实时任务成功");
    }

    /** A page of tasks: first (from 0) and pageSize (0 for all). */
    @PostMapping("/queryRealtimeTaskFunList")
    public synchronized String list(@RequestBody JSONObject body) {
        int first = Math.max(body.getIntValue("first"), 0);
        int pageSize = body.getIntValue("pageSize");
        int end = pageSize > 0 ? Math.min(first + pageSize, order.size()) : order.size();
        List<JSONObject> rows = new ArrayList<>();
        for (int i = first; i < end; i++) {
            rows.add(tasks.get(order.get(i)));
        }
        JSONObject answer = new JSONObject();
        answer.put("rowCount", order.size());
        answer.put("rows", rows);
        return answer.toJSONString();
    }

    @PostMapping("/getRealtimeTaskStatus")
    public String status(@RequestBody JSONObject body) {
        JSONObject task = tasks.get(String.valueOf(body.getString("rowGuid")));
        if (task == null) {
            return answer(false, "实时任务不存在");
        }
        JSONObject answer = new JSONObject();
        answer.put("rowGuid", task.getString("rowGuid"));
        answer.put("taskName", task.getString("taskName"));
        answer.put("status", task.getString("status"));
        return answer.toJSONString();
    }

    @PostMapping("/deleteRealTimeJob")
    public synchronized String delete(@RequestBody JSONObject body) {
        String guid = body.getString("rowGuid");
        if (guid == null || tasks.remove(guid) == null) {
            return answer(false, "删除失败：实时任务不存在：" + guid);
        }
        order.remove(guid);
        return answer(true, "删除实时任务成功");
    }

    private static String answer(boolean success, String msg) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put("msg", msg);
        return answer.toJSONString();
    }
}
