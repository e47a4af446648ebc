package com.quaralia.dxp.action.alarm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;
import com.quaralia.dxp.action.alarm.api.DxpSendMsgTemplateApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Alarm push templates (one started per type), push settings and the sent-message records. */
class DxpAlarmPagesTest extends WebActionTest
{
    private JSONObject template(String name) {
        JSONObject bean = new JSONObject();
        bean.put("templateName", name);
        bean.put("templatetype", "03");
        bean.put("templateContent", "{flowName} failed");
        bean.put("status", false);
        return bean;
    }

    @Test
    void onlyOneStartedTemplatePerType() {
        requires(DxpSendMsgTemplateApi.class);
        jdbc.update("update dxp_sendmsg_template set status=0 where templatetype='03'");
        String name = tag("t");
        assertEquals("新增成功", msg(call("dxpalarmtemplateaddaction", "add", "dataBean", template(name + "a"))));
        assertEquals("新增成功", msg(call("dxpalarmtemplateaddaction", "add", "dataBean", template(name + "b"))));
        JSONArray rows = call("dxpalarmtemplatelistaction", "getDataGridData", "templateName", name, "sortField",
                "templatename", "sortOrder", "asc").getJSONArray("rows");
        assertEquals(2, rows.size());
        assertEquals("系统消息", rows.getJSONObject(0).getString("templatetypeName"));
        String a = rows.getJSONObject(0).getString("rowguid");
        String b = rows.getJSONObject(1).getString("rowguid");

        assertEquals("启动成功", msg(call("dxpalarmtemplatelistaction", "changeStatus", "params", Arrays.asList(a, "0"))));
        assertTrue(msg(call("dxpalarmtemplatelistaction", "changeStatus", "params", Arrays.asList(b, "0")))
                .startsWith("启动失败"));
        JSONObject started = template(name + "b");
        started.put("status", true);
        assertEquals("保存失败，已经存在启动着的相同类型模板",
                msg(call("dxpalarmtemplateaddaction", "add", "rowguid", b, "dataBean", started)));
        assertEquals("停止成功", msg(call("dxpalarmtemplatelistaction", "changeStatus", "params", Arrays.asList(a, "1"))));

        call("dxpalarmtemplatelistaction", "delRow", "params", Collections.singletonList(a));
        call("dxpalarmtemplatelistaction", "delRow", "params", Collections.singletonList(b));
        assertEquals(0, call("dxpalarmtemplatelistaction", "getDataGridData", "templateName", name)
                .getIntValue("rowCount"));
    }

    @Test
    void pushSettingsAndSentMessages() {
        requires(DxpSendMsgTemplateApi.class);
        JSONArray settings = call("dxpalarmmsgsettingaction", "getDataGridData", "pageSize", 100).getJSONArray("rows");
        JSONObject grids = new JSONObject();
        grids.put("getDataGridData", Collections.singletonMap("wrappedData", settings));
        assertEquals("初始化成功！", msg(call("dxpalarmmsgsettingaction", "init", "grids", grids)));
        settings = call("dxpalarmmsgsettingaction", "getDataGridData", "pageSize", 100).getJSONArray("rows");
        for (String type : Arrays.asList("01", "02", "03", "04", "05", "06", "07")) {
            assertTrue(settings.stream().anyMatch(r -> type.equals(((JSONObject) r).getString("alarmtype"))), type);
        }
        JSONObject first = settings.getJSONObject(0);
        boolean sys = first.keySet().stream().noneMatch(k -> "issysmsg".equalsIgnoreCase(k) && first.getBooleanValue(k));
        first.keySet().removeIf("issysmsg"::equalsIgnoreCase);
        first.put("isSysMsg", sys);
        grids.put("getDataGridData", Collections.singletonMap("wrappedData", Collections.singletonList(first)));
        assertEquals("保存成功", msg(call("dxpalarmmsgsettingaction", "save", "grids", grids)));
        assertEquals(sys, jdbc.queryForObject("select issysmsg from dxp_sendmsg_setting where rowguid=?", Boolean.class,
                first.getString("rowguid")));

        String sent = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_sendmsg (rowguid, msgtype, senddate, userguid, issend) values (?,'02',?,?,1)", sent,
                new Date(), "nobody");
        JSONArray records = call("dxpsendmsgrecordaction", "getDataGridData", "msgType", "02", "pageSize", 1000)
                .getJSONArray("rows");
        assertTrue(records.stream().anyMatch(r -> sent.equals(((JSONObject) r).getString("rowguid"))));
        grids.put("getDataGridData", Collections.singletonMap("selectKeys", Collections.singletonList(sent)));
        assertEquals("删除成功", msg(call("dxpsendmsgrecordaction", "delSel", "grids", grids)));
        assertEquals(0, (int) jdbc.queryForObject("select count(*) from dxp_sendmsg where rowguid=?", Integer.class, sent));
    }
}
