/*
 * Exercises the model add, edit and group pages through call and confirms their effect by querying
 * dxp_model_flow_info and dxp_flow_group directly. Flows are created through the add page's
 * pageLoad and save pair. Groups are created, filled with moveFlow and deleted only once their
 * models no longer block the delete.
 */
package com.quaralia.dxp.action.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Model flows: create and edit, model groups and moving models into them. */
class DxpModelFlowPagesTest extends WebActionTest
{
    /**
     * The guid comes from pageLoad and must be posted back inside viewData for save to store the
     * flow under it. The groupid posted here names no created group, and save still reports
     * success.
     */
    private String addFlow(String name, String groupGuid) {
        String guid = call("dxpmodelflowaddaction", "pageLoad").getJSONObject("viewData").getString("flowGuid");
        JSONObject answer = call("dxpmodelflowaddaction", "save", "viewData", Collections.singletonMap("flowGuid", guid),
                "groupid", groupGuid, "flowName", name, "nodeGuid", "node-1", "prestodsid", "1", "modelType", "2");
        assertEquals("success", answer.getJSONObject("callbackParams").getString("result"));
        return guid;
    }

    @Test
    void createAndEditModel() {
        String name = tag("model");
        // The flow is looked up by the guid pageLoad issued, proving save kept it.
        String guid = addFlow(name, tag("grp"));
        assertEquals(name, jdbc.queryForObject("select flowname from dxp_model_flow_info where rowguid = ?",
                String.class, guid));

        // the posted name and heap win over those pageLoad loads from the stored flow
        String renamed = tag("renamed");
        JSONObject answer = call("dxpmodelfloweditaction", "save", "flowGuid", guid, "prestodsid", "1", "livyPath",
                "/livy/x", "flowName", renamed, "xms", 512, "xmx", 2048);
        assertEquals("success", answer.getJSONObject("callbackParams").getString("result"));
        // concat_ws joins the four columns with single spaces, for example /livy/x, then the new
        // name, then 512 and 2048.
        assertEquals("/livy/x " + renamed + " 512 2048", jdbc.queryForObject(
                "select concat_ws(' ', livypath, flowname, xms, xmx) from dxp_model_flow_info where rowguid = ?",
                String.class, guid));
    }

    @Test
    void groupsHoldModels() {
        String groupName = tag("g");
        JSONObject bean = new JSONObject();
        bean.put("groupName", groupName);
        assertEquals("新增分组成功！", msg(call("dxpmodelgroupaction", "save", "dataBean", bean)));
        // The group's rowguid is only reachable through its name, which must match exactly one
        // row.
        String group = jdbc.queryForObject("select rowguid from dxp_flow_group where groupname = ?", String.class,
                groupName);
        JSONArray first = call("dxpmodelgroupaction", "getTreeModel").getJSONArray("rows");
        assertTrue(first.toJSONString().contains(groupName));

        String a = addFlow(tag("m"), tag("other"));
        String b = addFlow(tag("m"), tag("other"));
        // guid takes several flow guids joined by commas, and both flows move into the group.
        call("dxpmodelgroupaction", "moveFlow", "groupGuid", group, "guid", a + "," + b);
        assertEquals(2, jdbc.queryForObject("select count(*) from dxp_model_flow_info where groupguid = ?",
                Integer.class, group));

        JSONObject sel = new JSONObject();
        sel.put("parentGuid", group);
        // The delete is refused while the group still holds models.
        assertEquals("分组下存在流程或模型，无法删除", msg(call("dxpmodelgroupaction", "deleteSel", "dataBean", sel)));
        // Models with publishstatus -2 no longer block the group, so the second delete succeeds
        // and removes the group row.
        jdbc.update("update dxp_model_flow_info set publishstatus = -2 where groupguid = ?", group);
        assertEquals("删除成功", msg(call("dxpmodelgroupaction", "deleteSel", "dataBean", sel)));
        assertEquals(0, jdbc.queryForObject("select count(*) from dxp_flow_group where rowguid = ?", Integer.class,
                group));
    }
}
