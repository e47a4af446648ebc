/*
 * Drives the flow-group and flow-list actions through the same call helper the pages use. It
 * checks the message text in each reply and reads storage directly through jdbc. The first test
 * takes one group through save, a refused duplicate save, a tree search, moving a flow in and out,
 * a refused delete and a final delete. The other two tests insert flows straight into
 * dxp_flow_info under a random group GUID and read them back through the list action's grid
 * getters. A flow row only counts as part of a group through its groupguid column.
 */
package com.quaralia.dxp.action.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Flow groups (add, find in the tree, move a flow in, refuse to delete while it holds the flow) and flow lists. */
class DxpFlowGroupPagesTest extends WebActionTest
{
    @Test
    void addFindMoveDelete() {
        String name = tag("g");
        JSONObject bean = new JSONObject();
        bean.put("groupName", name);
        // The same bean is saved twice, so the second save differs only in meeting the name stored
        // by the first.
        assertEquals("新增分组成功！", msg(call("dxpflowgroupaction", "save", "dataBean", bean)));
        // the new group belongs to the signed-in user's department
        assertEquals("f9root-ou", jdbc.queryForObject("select ouguid from dxp_flow_group where groupname=?",
                String.class, name));
        assertEquals("新增分组失败！名称重复", msg(call("dxpflowgroupaction", "save", "dataBean", bean)));

        // The search must match exactly one tree row. Its id is the group GUID that moveFlow and
        // the later delete use.
        JSONArray found = call("dxpflowgroupaction", "getTreeModel", "node",
                Collections.singletonMap("searchCondition", name)).getJSONArray("rows");
        assertEquals(1, found.size());
        String group = found.getJSONObject(0).getString("id");

        String flow = UUID.randomUUID().toString();
        // The flow is inserted with no group, so only moveFlow can place it in one.
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype) values (?,?,'01')", flow, tag("f"));
        call("dxpflowgroupaction", "moveFlow", "guid", flow, "groupGuid", group);
        assertEquals(group, jdbc.queryForObject("select groupguid from dxp_flow_info where rowguid=?", String.class, flow));

        // deleteSel finds the group through parentGuid in the bean, which until now held only the
        // group name.
        bean.put("parentGuid", group);
        assertEquals("分组下存在流程或模型，无法删除", msg(call("dxpflowgroupaction", "deleteSel", "dataBean", bean)));
        // moveFlow without a groupGuid takes the flow back out, and that is what lets the next
        // delete succeed.
        call("dxpflowgroupaction", "moveFlow", "guid", flow);
        assertEquals("删除成功", msg(call("dxpflowgroupaction", "deleteSel", "dataBean", bean)));
        assertEquals(0, call("dxpflowgroupaction", "getTreeModel", "node",
                Collections.singletonMap("searchCondition", name)).getIntValue("rowCount"));
    }

    @Test
    void flowListOfAGroupAndItsRecycleBin() {
        // No dxp_flow_group row is created: the lists filter on the flow's groupguid alone.
        String group = UUID.randomUUID().toString();
        String live = UUID.randomUUID().toString();
        String deleted = UUID.randomUUID().toString();
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, groupguid, operatedate)"
                + " values (?,?,'01','1',?,now())", live, tag("f"), group);
        // publishstatus -2 is what keeps this flow out of the live list and puts it in the
        // recycle-bin list, as the two row checks below expect.
        jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, groupguid, publishstatus)"
                + " values (?,?,'01','1',?,-2)", deleted, tag("f"), group);

        JSONArray rows = call("dxpintegraflowinfolistaction", "getDataGridData", "groupGuid", group).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(live, rows.getJSONObject(0).getString("rowguid"));
        // integrationtype '1', stored on insert, comes back as its display label rather than as
        // the code.
        assertEquals("库表集成", rows.getJSONObject(0).getString("flowintegrationtype"));
        rows = call("dxpintegraflowinfolistaction", "getDeleteDataGridData", "groupGuid", group).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals(deleted, rows.getJSONObject(0).getString("rowguid"));

        JSONObject grids = new JSONObject();
        // The grids object is keyed by the grid getter's name, and its selectKeys list carries the
        // chosen row GUIDs.
        grids.put("getDataGridData", Collections.singletonMap("selectKeys", Collections.singletonList(live)));
        assertEquals("刷新成功", msg(call("dxpintegraflowinfolistaction", "freshFlowCache", "grids", grids)));
    }

    @Test
    void exchangingFilterPagesOverAllFlows() {
        // the newest flow is not exchanging, the two older ones are: page one of size 1 still shows one of them
        String group = UUID.randomUUID().toString();
        // Flow i is dated i days back, so flow 0 is the newest. Its scheduler status is 1 while
        // flows 1 and 2 get 2. All three rows share generatestatus 2.
        for (int i = 0; i < 3; i++) {
            String flow = UUID.randomUUID().toString();
            jdbc.update("insert into dxp_flow_info (rowguid, flowname, flowtype, integrationtype, groupguid, generatestatus,"
                    + " operatedate) values (?,?,'01','1',?,2,now() - interval ? day)", flow, tag("f"), group, i);
            jdbc.update("insert into dxp_scheduler (rowguid, flowguid, isrepeat, status) values (?,?,'N',?)", tag("s"), flow,
                    i == 0 ? 1 : 2);
        }
        JSONObject page = call("dxpintegraflowinfolistaction", "getDataGridData", "groupGuid", group, "status", "6",
                "pageSize", 1);
        // rowCount counts every matching flow (the two older ones), even though the page size of 1
        // returns a single row.
        assertEquals(2, page.getIntValue("rowCount"));
        assertEquals("交换中", page.getJSONArray("rows").getJSONObject(0).getString("status"));
    }
}
