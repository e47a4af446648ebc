/*
 * Walks one template through save, list, save again and delete, narrowing the list each time to a
 * tag-derived fromdstype. The same save method adds when no rowguid is sent and updates when one
 * is, as the two different success messages show. The delete's answer is not checked; the empty
 * list afterwards is the proof.
 */
package com.quaralia.dxp.action.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quaralia.dxp.action.WebActionTest;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Exchange templates ("strategies"): add, edit, list by source type, delete. */
class DxpTemplatePagesTest extends WebActionTest
{
    @Test
    void addEditListDelete() {
        // The first entry of getTemplates has value 001, the templatecode the bean uses below.
        assertEquals("001", call("dxptemplateaddaction", "getTemplates").getJSONArray("rows").getJSONObject(0)
                .getString("value"));
        String from = tag("db");
        JSONObject bean = new JSONObject();
        bean.put("name", "standard");
        bean.put("templatecode", "001");
        bean.put("fromdstype", from);
        bean.put("targetdstype", "mysql");
        assertEquals("新增成功", msg(call("dxptemplateaddaction", "save", "dataBean", bean)));

        JSONArray rows = call("dxptemplatelistaction", "getDataGridModel", "fromdstype", from).getJSONArray("rows");
        assertEquals(1, rows.size());
        // The rowguid is assigned by the save and can only be taken from the list, since the save
        // answer is checked for its message alone.
        String guid = rows.getJSONObject(0).getString("rowguid");
        assertEquals("standard", rows.getJSONObject(0).getString("name"));

        bean.put("name", "renamed");
        // The same bean with a new name plus the listed rowguid turns the save into an update of
        // that row.
        assertEquals("更新成功", msg(call("dxptemplateaddaction", "save", "rowguid", guid, "dataBean", bean)));
        rows = call("dxptemplatelistaction", "getDataGridModel", "fromdstype", from).getJSONArray("rows");
        assertEquals("renamed", rows.getJSONObject(0).getString("name"));

        JSONObject grids = new JSONObject();
        grids.put("getDataGridModel", Collections.singletonMap("selectKeys", Collections.singletonList(guid)));
        call("dxptemplatelistaction", "deleteTemp", "grids", grids);
        assertEquals(0, call("dxptemplatelistaction", "getDataGridModel", "fromdstype", from).getIntValue("rowCount"));
    }
}
